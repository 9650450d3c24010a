/*
 * Drives an editor page inside a WebView by calling functions on the page's window.bn object, and
 * reads its HTML and formatting back as JSON. Callers set web and loaded. Attachment info, inline
 * images and replacement HTML are cached here and sent to the page only while loaded is true. A
 * local revision counter and the page's snapshot revision decide together whether a captured
 * snapshot may overwrite latest.
 */
package com.norrovel.app

import android.webkit.WebView
import com.norrovel.shared.EditorFormattingState
import com.norrovel.shared.VisualEditorActions
import java.io.File
import kotlin.jvm.Volatile
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Bridges one editor WebView: snapshots, formatting and pending attachments. */
class VisualEditorController : VisualEditorActions {
    var web: WebView? = null
    var loaded = false
    /**
     * Last known document HTML, which capture returns whenever the page cannot be read.
     */
    var latest = ""
    var deletedAttachmentIds = emptyList<String>()

    @Volatile var mediaFiles: Map<String, File> = emptyMap()
    private var suppliedHtml: String? = null
    private var inlineImages: Map<String, String> = emptyMap()
    private var attachmentInfo = JSONObject()
    /**
     * Counts replace calls, so a capture can tell whether the document was swapped while its
     * request was in flight.
     */
    private var revision = 0
    /**
     * Highest page revision accepted so far; -1 lets any snapshot through.
     */
    private var snapshotRevision = -1

    /**
     * Always takes the new file map; the attachment metadata is sent to the
     * page only when it has changed.
     */
    fun attachments(info: JSONObject, files: Map<String, File>) {
        mediaFiles = files
        // The two are compared by their serialized text, so an unchanged payload leaves the page
        // untouched.
        if (attachmentInfo.toString() == info.toString()) return
        attachmentInfo = info
        // Before loading, the info is only stored; replace is the only other place it is sent.
        if (loaded) applyAttachments()
    }

    private fun applyAttachments() {
        web?.evaluateJavascript("window.bn.attachments($attachmentInfo)", null)
    }

    fun images(images: Map<String, String>) {
        if (inlineImages == images) return
        inlineImages = images
        if (loaded) applyImages()
    }

    private fun applyImages() {
        web?.evaluateJavascript(
            "window.bn.images(${JSONObject(inlineImages)})",
            null)
    }

    /**
     * Reports the editor's HTML once no input composition is active; while
     * composing, the snapshot is re-read after a short delay.
     */
    override fun capture(done: (String) -> Unit) {
        val editor = web ?: run { done(latest); return }
        if (!loaded) { done(latest); return }
        // If replace runs before the callback arrives, revision no longer matches captured and the
        // snapshot is discarded.
        val captured = revision
        editor.evaluateJavascript("JSON.stringify(window.bn.snapshot($snapshotRevision))") {
            // A reply from a detached or swapped WebView is dropped, and done is never called for
            // it.
            if (web !== editor) return@evaluateJavascript
            val value = runCatching {
                // The page returns JSON-encoded JSON text, so it is decoded twice. Any failure
                // becomes "{}", which reads as not composing, revision -1 and not dirty.
                JSONTokener(it).nextValue() as String
            }.getOrElse { "{}" }
            val payload = runCatching { JSONObject(value) }.getOrNull()
            if (payload?.optBoolean("composing") == true) {
                // Polls every 100 ms until the composition ends; done fires only on that later
                // pass.
                editor.postDelayed({ if (web === editor) capture(done) }, 100)
                return@evaluateJavascript
            }
            val snapshot = payload?.optInt("revision", -1) ?: -1
            // For example, with snapshotRevision 3 a snapshot at revision 2 keeps latest, while
            // revision 4 is accepted and recorded.
            if (captured == revision && snapshot >= snapshotRevision) {
                snapshotRevision = snapshot
                // A snapshot that is not dirty only advances snapshotRevision; html and deletedIds
                // are read only when dirty.
                if (payload?.optBoolean("dirty") == true) {
                    latest = payload.optString("html", latest)
                    deletedAttachmentIds = payload.optJSONArray("deletedIds")?.let { deleted ->
                        List(deleted.length()) {
                            deleted.getString(it)
                        }
                    } ?: emptyList()
                }
            }
            done(latest)
        }
    }

    /**
     * Both arguments are quoted as JavaScript string literals before being placed in the call.
     */
    override fun command(name: String, value: String) {
        web?.evaluateJavascript(
            "window.bn.command(${JSONObject.quote(name)},${JSONObject.quote(value)})",
            null
        )
    }

    override fun formatting(done: (EditorFormattingState) -> Unit) {
        // With no loaded page, the default formatting state is reported at once.
        val editor = web ?: run { done(EditorFormattingState()); return }
        if (!loaded) {
            done(EditorFormattingState())
            return
        }
        editor.evaluateJavascript(
            "JSON.stringify(window.bn.formatting())"
        ) {
            if (web !== editor) return@evaluateJavascript
            val payload = runCatching {
                JSONObject(JSONTokener(it).nextValue() as String)
            }.getOrNull()
            val state = if (payload == null) {
                EditorFormattingState()
            } else {
                // Unknown colours, sizes and font families are dropped.
                EditorFormattingState(
                    payload.optString("block", "p"),
                    payload.optBoolean("bold"),
                    payload.optBoolean("italic"),
                    payload.optBoolean("underline"),
                    payload.optBoolean("strike"),
                    payload.optBoolean("highlight"),
                    payload.optBoolean("bulletList"),
                    payload.optBoolean("numberedList"),
                    payload.optBoolean("checklist"),
                    payload.optString("alignment", "left"),
                    payload.optString("foreground").takeIf { color -> color.startsWith("#") },
                    payload.optInt("fontSize").takeIf { size -> size in setOf(14, 16, 18, 22) },
                    payload.optString("fontFamily", "sans-serif")
                        .takeIf { family -> family in setOf("sans-serif", "serif", "monospace") }
                        ?: "sans-serif"
                )
            }
            done(state)
        }
    }

    /**
     * Bumping revision voids pending captures, and the reset to -1 accepts the page's next
     * snapshot. Images, attachments and the pending deletions are then sent again for the new
     * content.
     */
    fun replace(html: String) {
        revision += 1
        snapshotRevision = -1
        latest = html
        if (loaded) {
            web?.evaluateJavascript("window.bn.replace(${JSONObject.quote(html)})", null)
            applyImages()
            applyAttachments()
            web?.evaluateJavascript(
                "window.bn.pending(${JSONArray(deletedAttachmentIds)})",
                null
            )
        }
    }

    fun update(html: String) {
        // suppliedHtml drops repeated caller values. The page is reloaded only when the value
        // differs from latest, so handing back captured HTML causes no reload.
        if (suppliedHtml == html) return
        suppliedHtml = html
        if (latest != html) replace(html)
    }
}

/*
 * Shows note HTML in a WebView preview and builds the editable note screen around
 * SharedRichNoteEditor. The preview loads a document from SafeHtml once per change. When asked to,
 * it grows to the rendered height, measured on each pre-draw and stored in Compose state. The
 * editor screen observes the note's attachments from the chosen database. It pushes their
 * metadata, audio files and inline images into a VisualEditorController, which also carries the
 * editor actions and the deleted-attachment ids that go into the saved document.
 */
package com.norrovel.app

import android.net.Uri
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import com.norrovel.shared.SafeHtml
import com.norrovel.shared.SharedRichNoteEditor
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Each part is added only for a positive time, and a null created time is skipped. For example,
 * created = null with modified = 0 gives an empty join, so the result is null. With both times
 * positive, the result is the created part, then " · ", then the modified part.
 */
fun noteTimestampMetadata(
    created: Long?,
    modified: Long,
    format: (Long) -> String,
): String? = listOfNotNull(
    created?.takeIf { it > 0L }?.let { "创建于 ${format(it)}" },
    modified.takeIf { it > 0L }?.let { "修改于 ${format(it)}" },
).joinToString(" · ").takeIf(String::isNotEmpty)

/**
 * Formats with the pattern "yyyy-MM-dd HH:mm" in the default locale, using a new formatter on each
 * call.
 */
fun noteTimestampMetadata(created: Long?, modified: Long): String? {
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return noteTimestampMetadata(created, modified) { timestamp ->
        formatter.format(Date(timestamp))
    }
}

@Composable
fun RichHtmlPreview(
    html: String,
    modifier: Modifier = Modifier,
    find: NoteFindState? = null,
    title: String? = null,
    onOpenNote: (String) -> Unit = {},
    onOpenAttachment: (String) -> Unit = {},
    expandToContent: Boolean = false,
) {
    val latestOpenNote by rememberUpdatedState(onOpenNote)
    val latestOpenAttachment by rememberUpdatedState(onOpenAttachment)
    val dark = LocalDarkAppearance.current
    val density = LocalDensity.current
    val appearance = LocalAppearance.current
    // Scales the reading size against a base of 16 and the system font scale. For example,
    // readingSize 20 with fontScale 1.3 gives 1.25 × 1.3 × 100 = 162. The result is clamped to
    // 50..400.
    val textZoom = ((appearance.readingSize / 16f) * density.fontScale * 100).toInt().coerceIn(50, 400)
    val background = MaterialTheme.colorScheme.background.toArgb()
    // The document is rebuilt only when the html, dark mode or title change, and update compares
    // the WebView tag against it to decide whether to reload.
    val document = remember(html, dark, title) { SafeHtml.document(html, dark, title) }
    val pxDensity = LocalDensity.current.density
    // Measured document height in px; 1 until the page has been measured.
    val contentHeight = remember { mutableIntStateOf(1) }
    // Converts the measured px back to dp. For example, 1200 px at density 3 gives a height of 400
    // dp.
    val sized = if (expandToContent) modifier.height((contentHeight.intValue / pxDensity).dp) else modifier
    AndroidView(
        modifier = sized,
        factory = { context ->
            WebView(context).apply {
                if (expandToContent) {
                    // The preview sizes itself to the rendered document, so it
                    // needs no scroll bar of its own.
                    isVerticalScrollBarEnabled = false
                    val preDraw = ViewTreeObserver.OnPreDrawListener {
                        // This is the WebView's own contentHeight, not the state above. It is
                        // multiplied by the view's scale, rounded up and kept at least 1, so it is
                        // in the same px unit that the modifier divides by density.
                        val measured = ceil(this@apply.contentHeight.toDouble() * scale).toInt()
                            .coerceAtLeast(1)
                        if (measured != contentHeight.intValue) {
                            // The state is written only when the value differs, and the write is
                            // posted rather than made during the pre-draw pass. Returning true
                            // lets the frame draw.
                            post { contentHeight.intValue = measured }
                        }
                        true
                    }
                    // The listener sits on the window's observer only while the WebView is attached,
                    // so a disposed preview leaves none behind.
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(view: View) = view.viewTreeObserver.addOnPreDrawListener(preDraw)
                        override fun onViewDetachedFromWindow(view: View) = view.viewTreeObserver.removeOnPreDrawListener(preDraw)
                    })
                }
                // The document is loaded as data with a null base URL, with JavaScript, network
                // loads, and file and content access all turned off.
                settings.javaScriptEnabled = false
                settings.blockNetworkLoads = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // The factory runs once, so the client gets lambdas that read the
                // rememberUpdatedState values. Each tap then reaches the callbacks from the latest
                // composition.
                webViewClient = NoteLinkWebViewClient({ latestOpenNote }, { latestOpenAttachment }, find)
            }
        },
        update = { web ->
            web.settings.textZoom = textZoom
            web.setBackgroundColor(background)
            // Only reload (and reset the measured height) when the document
            // actually changed.
            if (web.tag != document) {
                // Resets the height so the previous document's size is not kept. The pre-draw
                // listener then measures the new page.
                if (expandToContent) contentHeight.intValue = 1
                web.tag = document
                // The find state is attached before loading, so the onPageFinished call to loaded
                // comes after attach.
                find?.attach(web)
                web.loadDataWithBaseURL(null, document, "text/html", "UTF-8", null)
            }
        },
        onRelease = { web ->
            find?.detach(web)
            web.stopLoading()
            web.tag = null
            web.loadUrl("about:blank")
            web.destroy()
        },
    )
}

@Composable
fun RichNoteEditor(
    initial: RichNoteDocument,
    nas: Boolean = false,
    sensitive: Boolean = false,
    notebookName: String? = null,
    inlineImages: Map<String, String> = emptyMap(),
    saving: Boolean = false,
    saveProgress: String? = null,
    saveError: String? = null,
    saveNotice: String? = null,
    saveRevision: Int = 0,
    onClose: (() -> Unit)? = null,
    onErrorBack: ((RichNoteDocument) -> Unit)? = null,
    onCancelSaving: (() -> Unit)? = null,
    onShare: ((RichNoteDocument) -> Unit)? = null,
    onEncrypt: ((RichNoteDocument) -> Unit)? = null,
    onDraft: (RichNoteDocument) -> Unit = {},
    onOpenNote: (String) -> Unit = {},
    onOpenAttachment: (String) -> Unit = {},
    onAttachments: ((RichNoteDocument) -> Unit)? = null,
    onInsert: ((EditorInsert, RichNoteDocument, insert: (String) -> Unit) -> Unit)? = null,
    insertOptions: Set<EditorInsert> = EditorInsert.entries.toSet(),
    onSave: (RichNoteDocument) -> Unit,
) {
    val context = LocalContext.current
    // The database is chosen by the nas flag and kept until the context or that flag changes.
    val database = remember(context, nas) {
        if (nas) NorroVelDatabase.get(context) else NorroVelDatabase.local(context)
    }
    // The attachment list is an empty list until the note's flow first emits, and it updates on
    // each later emission.
    val attachments by remember(database, initial.id) {
        database.attachments().observeForNote(initial.id)
    }.collectAsState(emptyList())
    // Names of the audio attachments; none for sensitive notes.
    val audioNames =
        if (sensitive) emptyList()
        else attachments
            .filter { AttachmentPolicy.isAudio(it.mimeType, it.name) }
            .map { it.name }
    // The controller is kept per note id and seeded with the initial HTML. A new initial document
    // with the same id keeps the existing controller.
    val editor = remember(initial.id) { VisualEditorController().also { it.latest = initial.html } }
    LaunchedEffect(editor, inlineImages) { editor.images(inlineImages) }
    // The payload is rebuilt whenever the attachments or the sensitive flag change. For a
    // sensitive note, an empty payload and an empty file map are sent.
    LaunchedEffect(editor, attachments, sensitive) {
        val payload = JSONObject()
        val audioFiles = mutableMapOf<String, File>()
        if (!sensitive) attachments.forEach { attachment ->
            val remote = attachment.remoteRef?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            // Each attachment is registered under its id plus the "ref" and "file_id" values from
            // remoteRef, with blank keys dropped. Malformed JSON leaves only the id. For example,
            // a remoteRef of {"ref":"r1"} gives the keys [id, "r1"]. A key shared by two
            // attachments ends up pointing to the later one.
            val keys = listOf(
                attachment.id,
                remote?.optString("ref").orEmpty(),
                remote?.optString("file_id").orEmpty(),
            ).filter(String::isNotBlank)
            val audio = AttachmentPolicy.isAudio(attachment.mimeType, attachment.name)
            // Only audio attachments get a local file and a norrovel-media source; others get an
            // empty source.
            val file = if (audio) AttachmentFiles.localFile(context, attachment.localRelativePath) else null
            // If localFile returns null for an audio attachment, that key gets no file entry and
            // an empty source. The key is URI-encoded inside the norrovel-media URL.
            keys.forEach { key ->
                if (file != null) audioFiles[key] = file
                payload.put(
                    key,
                    org.json.JSONObject()
                        .put("name", attachment.name)
                        .put("detail", AttachmentPolicy.audioSize(attachment.size))
                        .put("audio", audio)
                        .put(
                            "source",
                            if (file != null) "norrovel-media://attachment/${Uri.encode(key)}" else "",
                        ),
                )
            }
        }
        editor.attachments(payload, audioFiles)
    }
    // The label shows the NAS or phone-local origin, followed by the notebook name or a fallback
    // text when there is none.
    val status = if (nas) "NAS · ${notebookName ?: "未分类 / 尚未同步"}" else "手机本地 · ${notebookName ?: "本地笔记"}"
    val timestamp = remember(initial.modified, initial.created) {
        noteTimestampMetadata(initial.created, initial.modified)
    }
    val appearance = LocalAppearance.current
    // With no onInsert, no insert action is passed. Otherwise the route receives a function that
    // runs the editor's insertHTML command with the HTML it produces.
    val insertAction = onInsert?.let { route ->
        remember(route, editor) {
            { target: EditorInsert, current: RichNoteDocument ->
                route(target, current) { html -> editor.command("insertHTML", html) }
            }
        }
    }
    // On save, the document is copied with the editor's deletedAttachmentIds before it is handed
    // to onSave.
    SharedRichNoteEditor(
        document = initial,
        actions = editor,
        readingSize = appearance.readingSize,
        toText = { html -> Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString() },
        editorContent = { html, modifier, enabled, secret, changed ->
            VisualEditor(html, editor, changed, modifier, enabled, secret, onOpenAttachment)
        },
        previewContent = { html, modifier, findExpanded, onFindExpanded ->
            val rendered = remember(inlineImages, html, audioNames) {
                // Audio markers for the listed names are stripped before attachments and inline
                // images are rendered. Because audioNames is empty for sensitive notes, their
                // markers are kept.
                AttachmentPreview.render(EditorAttachmentMarkup.withoutAudioMarkers(html, audioNames), inlineImages)
            }
            SearchableNotePreview(
                rendered,
                modifier,
                initial.title,
                expandToContent = true,
                expanded = findExpanded,
                onExpandedChange = onFindExpanded,
                onOpenNote = onOpenNote,
                onOpenAttachment = onOpenAttachment,
            )
        },
        trailingAction = { _ -> },
        audioCards = { _, _ ->
            if (!sensitive) {
                // The cards receive the creation time, or the modification time when the note has
                // no creation time.
                AudioNoteCards(attachments, database, initial.created ?: initial.modified)
            }
        },
        status = status,
        timestamp = timestamp,
        nas = nas,
        sensitive = sensitive,
        readOnly = false,
        saveRevision = saveRevision,
        saveError = saveError,
        saveNotice = saveNotice,
        saving = saving,
        saveProgress = saveProgress,
        onClose = onClose,
        onErrorBack = onErrorBack,
        onCancelSaving = onCancelSaving,
        onShare = onShare,
        onEncrypt = onEncrypt,
        onDraft = onDraft,
        onAttachments = onAttachments,
        onInsert = insertAction,
        insertOptions = insertOptions,
        onSave = { document -> onSave(document.copy(deletedAttachmentIds = editor.deletedAttachmentIds)) },
    )
}

/*
 * Builds inline image previews for a note's attachments and splices them into the note's HTML.
 * `images` walks the note's image attachments and reads each file, decrypting it when a password
 * is given. It applies the EXIF orientation and turns the result into a data URI under a 20 MiB
 * budget for the call. Each URI is keyed by attachment id, by ids of links whose text names the
 * image, and by refs in the remote JSON. The caller's cache maps file identity to size and URI,
 * and it is rewritten at the end to hold only the entries used in that call. `render` then feeds
 * that map into img tags, attachment links and marked paragraphs, and the other helpers decide
 * which markup points at which attachment.
 */
package com.norrovel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RemoteAttachmentMetadata
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object AttachmentPreview {
    /**
     * Groups: 1 is the opening tag, 2 the quote (the backreference requires the same closing
     * quote), 3 the still-encoded id after the scheme, and 4 the link body through the closing
     * tag.
     */
    private val links = Regex("(<a\\b[^>]*href\\s*=\\s*(['\"])norrovel://attachment/([^'\"]+)\\2[^>]*>)([\\s\\S]*?</a>)", RegexOption.IGNORE_CASE)
    /**
     * Group 3 is the paragraph's attachment id, used as written with no URL decoding; group 4 runs
     * through the closing tag.
     */
    private val paragraphs = Regex("(<p\\b[^>]*data-norrovel-attachment\\s*=\\s*(['\"])(.*?)\\2[^>]*>)([\\s\\S]*?</p>)", RegexOption.IGNORE_CASE)
    private val imageTags = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val references = Regex("\\b(?:ref|file_ref)\\s*=\\s*(['\"])(.*?)\\1", RegexOption.IGNORE_CASE)

    suspend fun images(
        context: Context,
        db: NorroVelDatabase,
        noteId: String,
        password: String? = null,
        attachments: List<AttachmentEntity>? = null,
        cache: MutableMap<String, Pair<Int, String>> = mutableMapOf(),
        html: String? = null,
    ): Map<String, String> {
        // Total size of all embedded previews for one call.
        val byteBudget = 20L * 1024 * 1024
        // Decremented by raw preview bytes, so the base64 URIs built from them total about a third
        // more than this budget.
        var unused = byteBudget
        val embedded = mutableMapOf<String, String>()
        val retained = mutableMapOf<String, Pair<Int, String>>()
        val noteAttachments = attachments ?: db.attachments().forNote(noteId)
        // Grouped by name so that link-text matching is used only when exactly one image in the
        // note has that name.
        val imagesByName = noteAttachments.filter { AttachmentPolicy.isImage(it.mimeType, it.name) }.groupBy { it.name }
        noteAttachments.forEach { attachment ->
            currentCoroutineContext().ensureActive()
            // Once the budget is spent, later attachments are skipped, but the loop still runs so
            // that cancellation is checked for each one.
            if (unused <= 0L) return@forEach
            val isImage = AttachmentPolicy.isImage(attachment.mimeType, attachment.name)
            if (!isImage) return@forEach
            var encodedBytes: ByteArray? = null
            var sourceBytes: ByteArray? = null
            try {
                val file = (if (password == null) AttachmentFiles.localFile(context, attachment.localRelativePath) else attachment.localRelativePath?.let { EncryptedAttachments.cachedFile(context, it) }) ?: return@forEach
                // Files above this length are skipped before any bytes are read.
                if (file.length() > 52_428_849L) return@forEach
                val canonicalFile = file.canonicalPath
                // Path, length, modification time and MIME type together form the key, so a
                // rewritten or retyped file misses the cache.
                val cacheKey = "$canonicalFile:${file.length()}:${file.lastModified()}:${attachment.mimeType}"
                // A cache hit is never re-decoded: it is used if it fits the remaining budget,
                // otherwise the attachment is skipped and the entry drops out at the end.
                cache[cacheKey]?.let { cached ->
                    if (cached.first.toLong() <= unused) {
                        unused -= cached.first.toLong(); retained[cacheKey] = cached; embedded[attachment.id] = cached.second
                        if (html != null && imagesByName[attachment.name]?.size == 1) linkedImageIds(html, attachment.name).forEach { embedded[it] = cached.second }
                        attachment.remoteRef?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { image ->
                            listOf("ref", "file_ref", "file_id").forEach { key -> image.optString(key).takeIf(String::isNotBlank)?.let { embedded[it] = cached.second } }
                        }
                    }
                    return@forEach
                }
                // With a password, the whole decrypted content is held in memory and later zeroed
                // in the finally block.
                val encoded =
                    if (password == null) null
                    else
                        ByteArrayOutputStream().use { output ->
                            EncryptedAttachmentFile.read(file, password, output)
                            output.toByteArray()
                        }
                encodedBytes = encoded
                // Any EXIF read failure falls back to normal orientation.
                val reader = runCatching { if (encoded == null) ExifInterface(file.path) else ExifInterface(ByteArrayInputStream(encoded)) }.getOrNull()
                val orientation = reader?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
                val preview =
                    if (encoded == null) thumbnail(file.length(), attachment.mimeType, orientation, { file.readBytes() }, { BitmapFactory.decodeFile(file.path, it) })
                    else thumbnail(encoded.size.toLong(), attachment.mimeType, orientation, { encoded }, { BitmapFactory.decodeByteArray(encoded, 0, encoded.size, it) })
                if (preview == null) return@forEach
                sourceBytes = preview.second
                // An oversized preview is neither embedded nor cached; smaller images later in the
                // list may still fit.
                if (preview.second.size.toLong() > unused) return@forEach
                currentCoroutineContext().ensureActive()
                val uri = "data:${preview.first};base64," + Base64.getEncoder().encodeToString(preview.second)
                unused -= preview.second.size.toLong(); retained[cacheKey] = preview.second.size to uri; embedded[attachment.id] = uri
                if (html != null && imagesByName[attachment.name]?.size == 1) linkedImageIds(html, attachment.name).forEach { embedded[it] = uri }
                val remote = attachment.remoteRef?.let { runCatching { JSONObject(it) }.getOrNull() }
                remote?.let { image ->
                    listOf("ref", "file_ref", "file_id")
                        .mapNotNull { key -> image.optString(key).takeIf(String::isNotBlank) }
                        .forEach { embedded[it] = uri }
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
            } finally {
                // When the thumbnail passes the original through, the preview array is the same
                // instance as the decrypted buffer, so only the buffer is zeroed. The URI string
                // was already built and is unaffected.
                sourceBytes?.takeIf { password != null && it !== encodedBytes }?.fill(0); encodedBytes?.fill(0)
            }
        }
        // Entries for files that were removed, changed or over budget are dropped here.
        cache.clear(); cache.putAll(retained)
        return embedded
    }

    /**
     * Probes the dimensions first and returns the original bytes unchanged only for a normally
     * oriented PNG, JPEG, GIF or WebP of at most 5 MiB whose longest side is within PREVIEW_SIZE.
     * Otherwise it downsamples, rotates and re-encodes the image, and it returns null if the
     * dimensions or the decode are unusable.
     */
    private fun thumbnail(size: Long, mime: String, orientation: Int, original: () -> ByteArray, decode: (BitmapFactory.Options) -> Bitmap?): Pair<String, ByteArray>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        if (orientation == ExifInterface.ORIENTATION_NORMAL && mime in setOf("image/png", "image/jpeg", "image/gif", "image/webp") && size <= 5_242_880L && maxOf(bounds.outWidth, bounds.outHeight) <= PREVIEW_SIZE) return mime to original()
        var sample = 1
        // Doubles until the sampled side fits: 5000 px gives 1, 2, then 4, since 4 × 1600 ≥ 5000,
        // decoding at about 1250 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) > sample * PREVIEW_SIZE.toLong()) sample *= 2
        val decoded =
            decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val bitmap = orientationTransform(orientation)?.let { transform ->
            val matrix = Matrix()
            matrix.setValues(transform)
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } ?: decoded
        try {
            return ByteArrayOutputStream().use { output ->
                val hasTransparency = bitmap.hasAlpha()
                // Images with alpha become PNG, where the quality value is ignored. A failed
                // compress throws, and `images` catches that and skips the attachment.
                check(bitmap.compress(if (hasTransparency) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output))
                (if (hasTransparency) "image/png" else "image/jpeg") to output.toByteArray()
            }
        } finally {
            // The identity check keeps a single bitmap from being recycled twice.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }

    /**
     * Row-major 3×3 values for Matrix.setValues; ROTATE_90 maps (x, y) to (−y, x), and
     * createBitmap shifts the result back into view.
     */
    internal fun orientationTransform(orientation: Int): FloatArray? = when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> floatArrayOf(-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> floatArrayOf(-1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> floatArrayOf(1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_ROTATE_90 -> floatArrayOf(0f, -1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_TRANSVERSE -> floatArrayOf(0f, -1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f)
        ExifInterface.ORIENTATION_ROTATE_270 -> floatArrayOf(0f, 1f, 0f, -1f, 0f, 0f, 0f, 0f, 1f)
        else -> null
    }

    /**
     * URLEncoder writes spaces as "+", so they are rewritten as "%20" for the URI.
     */
    private fun imageHref(id: String): String = "norrovel://attachment/${URLEncoder.encode(id, StandardCharsets.UTF_8.name()).replace("+", "%20")}"

    fun linkedImageIds(html: String, name: String): List<String> {
        val escapedName = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // The body must equal the prefixed, HTML-escaped name followed directly by the closing
        // tag. A literal "+" is turned into "%2B" before decoding so it is not read as a space,
        // and ids with malformed escapes are dropped.
        return links.findAll(html).filter { it.groupValues[4] == "图片：$escapedName</a>" }.mapNotNull { runCatching { URLDecoder.decode(it.groupValues[3].replace("+", "%2B"), StandardCharsets.UTF_8.name()) }.getOrNull() }.distinct().toList()
    }

    /**
     * Null when no link, or more than one distinct link, names the image.
     */
    fun linkedImageId(
        html: String,
        name: String,
    ): String? = linkedImageIds(html, name).singleOrNull()

    fun matchesLink(
        item: AttachmentEntity,
        id: String,
        html: String? = null,
    ): Boolean {
        // Matches the local id first, then any remote key, then, for remote files with a file_id
        // but no ref, the editor's file marker.
        if (item.id == id) return true
        val remote = item.remoteRef?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() } ?: return false
        if (listOf("ref", "file_ref", "file_id").any { key -> remote.optString(key) == id }) return true
        // Remote files without a ref are matched through the editor's file marker.
        return html != null && remote.optString("ref").isEmpty() && remote.optString("file_id").isNotEmpty() && EditorAttachmentMarkup.matchesFileMarker(html, id, item.name)
    }

    fun referencesImage(
        html: String,
        file: RemoteAttachmentMetadata,
        uniqueName: Boolean,
    ): Boolean {
        // Checks local-image references by ref (when it is non-empty) or by id, then unique-name
        // links, then ref and file_ref attributes inside img tags.
        if ((file.ref.length > 0 && AttachmentPolicy.referencesLocalImage(html, file.ref)) || AttachmentPolicy.referencesLocalImage(html, file.id)) return true
        if (uniqueName && linkedImageIds(html, file.name).isNotEmpty()) return true
        return imageTags.findAll(html).any { tag -> references.findAll(tag.value).any { it.groupValues[2] == file.id || file.ref.length > 0 && it.groupValues[2] == file.ref } }
    }

    fun render(
        html: String,
        images: Map<String, String>,
    ): String {
        // With no previews, only file links and pending placeholders are rendered.
        if (images.isEmpty()) return EditorAttachmentMarkup.renderPendingImages(EditorAttachmentMarkup.renderFileLinks(html))
        // Only the first ref or file_ref attribute in each tag is looked up, and tags with no
        // known id stay unchanged.
        var updated =
            imageTags.replace(html) { tag ->
                references.find(tag.value)?.groupValues?.get(2)?.let { id -> images[id]?.let { "<a href=\"${imageHref(id)}\"><img src=\"$it\" alt=\"笔记图片\"></a>" } } ?: tag.value
            }
        // Links made by the previous pass match again here and get the same image back; the
        // original opening tag is always kept.
        updated =
            links.replace(updated) { link ->
                val id = runCatching { URLDecoder.decode(link.groupValues[3].replace("+", "%2B"), StandardCharsets.UTF_8.name()) }.getOrNull()
                images[id]?.let { "${link.groupValues[1]}<img src=\"$it\" alt=\"笔记图片\"></a>" } ?: link.value
            }
        // Paragraphs that already hold an img, such as one inserted above, are left alone before
        // file links and pending images are rendered.
        return EditorAttachmentMarkup.renderPendingImages(EditorAttachmentMarkup.renderFileLinks(paragraphs.replace(updated) { paragraph ->
            images[paragraph.groupValues[3]]?.takeUnless { paragraph.value.contains("<img", true) }?.let { "${paragraph.groupValues[1]}<a href=\"${imageHref(paragraph.groupValues[3])}\"><img src=\"$it\" alt=\"笔记图片\"></a></p>" } ?: paragraph.value
        }))
    }

    /**
     * Longest side, in pixels, for pass-through images and for the sampling target.
     */
    private const val PREVIEW_SIZE = 1_600
    private const val JPEG_QUALITY = 85
}

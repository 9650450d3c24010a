/*
 * Decides whether the attachments that editor HTML refers to are published remotely. It extracts
 * ids from three markup forms and checks each id against local AttachmentEntity rows and,
 * optionally, remote metadata. linkedIds feeds both unpublishedLinked and allLinkedPublished. The
 * latter hands stored-reference checks to refMatchesSource and remoteRefMatches. retryable and
 * label turn transfer errors and task states into a retry decision and display text.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RemoteAttachmentMetadata
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.net.ssl.SSLException
import org.json.JSONObject

object AttachmentTransferPolicy {
    /**
     * Group 2 holds the id after the attachment scheme, and the backreference to group 1 requires
     * the closing quote to match the opening one.
     */
    private val linkedAttachment = Regex(
        """<a\b[^>]*\bhref\s*=\s*(['"])norrovel://attachment/([^'"]+)\1""",
        RegexOption.IGNORE_CASE
    )
    private val inlineImage = Regex(
        """<img\b[^>]*\bref\s*=\s*(['"])([^'"]+)\1""",
        RegexOption.IGNORE_CASE
    )
    private val markedAttachment = Regex(
        """<p\b[^>]*\bdata-norrovel-attachment\s*=\s*(['"])([^'"]+)\1""",
        RegexOption.IGNORE_CASE
    )
    /**
     * An item in any of these states counts as not yet published, whatever its remoteRef holds.
     */
    internal val uncertainStates = setOf(
        "uploading", "uploadUnknown", "encryptedPending", "encryptedUploadUnknown", "encryptedLocal"
    )

    // Returns null when any linked attachment id cannot be decoded.
    private fun linkedIds(html: String): List<String>? {
        val linked = linkedAttachment.findAll(html).toList().map {
            // Escaping "+" as %2B keeps a literal plus instead of letting URLDecoder turn it into
            // a space. A decode failure returns null from the whole of linkedIds.
            runCatching {
                URLDecoder.decode(
                    it.groupValues[2].replace("+", "%2B"), StandardCharsets.UTF_8.name()
                )
            }.getOrNull() ?: return null
        }
        // Only href ids are URL-decoded; img ref and data attribute values are taken raw, and
        // distinct merges ids repeated across forms.
        return (linked + inlineImage.findAll(html).map { it.groupValues[2] }.toList() +
            markedAttachment.findAll(html).map { it.groupValues[2] }.toList()).distinct()
    }

    fun unpublishedLinked(
        html: String,
        items: List<AttachmentEntity>
    ): List<AttachmentEntity> {
        // Undecodable markup becomes an empty set here, so nothing is reported, while
        // allLinkedPublished returns false for the same HTML.
        val linked = linkedIds(html).orEmpty().toSet()
        return items.filter {
            // Malformed remoteRef JSON makes runCatching default to true, so such an item is
            // reported as unpublished.
            it.id in linked && (it.remoteRef == null || it.state in uncertainStates || runCatching {
                !AttachmentPolicy.validUploadReference(
                    it.id, it.mimeType, it.name, JSONObject(it.remoteRef).optString("ref")
                )
            }.getOrDefault(true))
        }
    }

    fun allLinkedPublished(
        html: String,
        items: List<AttachmentEntity>,
        remote: List<RemoteAttachmentMetadata>? = null,
        requiredIds: List<String> = emptyList()
    ): Boolean {
        val current = items.groupBy { it.id }
        val linked = linkedIds(html) ?: return false
        val all = (linked + requiredIds).distinct()
        // HTML with no linked ids and no required ids counts as fully published.
        return all.isEmpty() || all.all { id ->
            val localUnique = id !in requiredIds || current[id]?.size == 1
            // With no local row, exactly one remote entry must match, either by ref or by an empty
            // ref plus a file marker in the HTML, and it must pass integrity. Zero or two matches
            // fail.
            if (localUnique && remote != null && current[id] == null) {
                remote.count {
                    (it.ref == id || (it.ref.isEmpty() && EditorAttachmentMarkup.matchesFileMarker(html, id, it.name))) &&
                        AttachmentPolicy.validIntegrity(it.size, it.md5)
                } == 1
            } else {
                // Falls back to local items whose stored ref points at this id; singleOrNull
                // rejects more than one candidate.
                val known = (current[id] ?: items.filter { item ->
                    item.remoteRef?.let { refMatchesSource(html, id, item, it) } ?: false
                }).singleOrNull()
                localUnique && known != null && known.state !in uncertainStates && known.remoteRef != null &&
                    remoteRefMatches(html, id, requiredIds, known, remote, known.remoteRef)
            }
        }
    }

    private fun refMatchesSource(
        html: String, id: String, item: AttachmentEntity, ref: String
    ): Boolean = try {
        val remote = JSONObject(ref)
        remote.optString("ref") == id || (remote.optString("ref").isEmpty() && EditorAttachmentMarkup.matchesFileMarker(html, id, item.name))
    } catch (_: Throwable) {
        false
    }

    private fun remoteRefMatches(
        html: String,
        id: String,
        requiredIds: List<String>,
        item: AttachmentEntity,
        remote: List<RemoteAttachmentMetadata>?,
        ref: String
    ): Boolean = try {
        val metadata = JSONObject(ref)
        // A stored ref without a file_id is never accepted.
        if (metadata.optString("file_id").isBlank()) {
            false
        } else if (id in requiredIds && !AttachmentPolicy.validIntegrity(item.size, metadata.optString("md5"))) {
            false
        } else if (remote == null && !AttachmentPolicy.validUploadReference(
                id, item.mimeType, item.name, metadata.optString("ref")
            )) {
            false
        } else remote == null || remote.any {
            it.id == metadata.optString("file_id") &&
                AttachmentPolicy.validUploadReference(id, item.mimeType, item.name, it.ref) &&
                AttachmentPolicy.validIntegrity(it.size, it.md5) &&
                (id !in requiredIds || (it.name == item.name && it.size == item.size)) &&
                (metadata.optString("md5").isBlank() || it.md5.equals(metadata.optString("md5"), true))
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * SSLException extends IOException, so an SSL error sets both flags.
     */
    fun retryable(error: Exception, attachmentState: String?): Boolean =
        AttachmentPolicy.retryable(error is IOException, error is SSLException, attachmentState)

    /**
     * Every state other than running falls back to the stored message when one exists.
     */
    fun label(task: AttachmentTransferEntity): String =
        when (task.state) {
            "running" -> if (task.direction == "upload") "正在上传" else "正在下载"
            "blocked" -> task.message ?: "传输暂停，请核对后重试"
            else -> task.message ?: "等待网络传输"
        }
}

/*
 * Rewrites attachment ids inside note HTML, builds copies of a note as new pendingUpload entities,
 * and sends a note out by mail or the system share sheet. Both sending paths reject encrypted
 * bodies through requireShareable, sanitize the HTML, flatten it to plain text and enforce a byte
 * limit before starting an activity.
 */
package com.norrovel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import com.norrovel.shared.RichNoteDocument
import com.norrovel.shared.SafeHtml

internal object NoteUtilityActions {
    /**
     * Rewrites an id only where it ends a quoted attachment URL, a ref attribute or a
     * data-norrovel-attachment attribute, in either quote style. The closing quote keeps old id a1
     * from also matching inside a12.
     */
    fun remapAttachmentLinks(html: String, ids: Map<String, String>): String {
        var result = html
        ids.forEach { (old, new) ->
            // Replace generic norrovel:// links
            result = result.replace("norrovel://attachment/" + old + "\"", "norrovel://attachment/" + new + "\"")
                .replace("norrovel://attachment/" + old + "'", "norrovel://attachment/" + new + "'")
            
            // Replace ref attributes
            result = result.replace(" ref=\"" + old + "\"", " ref=\"" + new + "\"")
                .replace(" ref='" + old + "'", " ref='" + new + "'")

            // Replace data-norrovel-attachment attributes
            result = result.replace("data-norrovel-attachment=\"" + old + "\"", "data-norrovel-attachment=\"" + new + "\"")
                .replace("data-norrovel-attachment='" + old + "'", "data-norrovel-attachment='" + new + "'")
        }
        return result
    }

    /**
     * The copy's title gets a suffix, with a fixed fallback title used first when the source title
     * is blank. The copy has no parent and no remote time, and both timestamps are set to now.
     */
    fun localCopy(source: NoteEntity, id: String, now: Long): NoteEntity {
        require(id.startsWith("local-") && id != source.id)
        return NoteEntity(id, null, source.title.ifBlank { "无标题笔记" } + " · 副本", source.html, null, now, "pendingUpload", createdAt = now)
    }

    /**
     * Unlike localCopy, the title gets no suffix, a parent is required, and the source creation
     * time is kept when present.
     */
    fun nasDraft(source: NoteEntity, id: String, targetParent: String, now: Long): NoteEntity {
        require(id.startsWith("nas-draft-") && id != source.id)
        require(targetParent.isNotBlank())
        return NoteEntity(
            id = id,
            parentId = targetParent,
            title = source.title.ifBlank { "无标题笔记" },
            html = source.html,
            remoteModified = null,
            localModified = now,
            syncState = "pendingUpload",
            createdAt = source.createdAt ?: now
        )
    }

    fun requireShareable(html: String) { require(!EncryptedNoteBody.isEncrypted(html)) { "请先解锁笔记再分享正文" } }

    fun email(context: Context, note: RichNoteDocument) {
        requireShareable(note.html)
        val body = Html.fromHtml(SafeHtml.sanitize(note.html), Html.FROM_HTML_MODE_LEGACY).toString()
        // The limit counts UTF-8 bytes of the text before URL encoding, and encoding can make the
        // URI longer still.
        require(body.toByteArray().size <= 100_000) { "正文过长，暂不支持邮件分享" }
        val uri = Uri.parse("mailto:?subject=" + Uri.encode(note.title) + "&body=" + Uri.encode(body))
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
    }

    fun share(context: Context, note: RichNoteDocument) {
        requireShareable(note.html)
        val title = note.title.ifBlank { "无标题笔记" }
        val plainText = Html.fromHtml(SafeHtml.sanitize(note.html), Html.FROM_HTML_MODE_LEGACY).toString().trim()
        // When the text is empty after markup is stripped, only the title is shared.
        val text = if (plainText.isBlank()) title else "$title\n\n$plainText"
        require(text.toByteArray().size <= 200_000) { "笔记内容过长，暂不支持系统分享" }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // FLAG_ACTIVITY_NEW_TASK allows the chooser to start from a Context that is not an
        // activity.
        context.startActivity(Intent.createChooser(intent, "分享笔记").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

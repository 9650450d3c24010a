/*
 * Saves an edited encrypted note in two phases: it first removes each attachment the draft marks
 * deleted, then strips those references from the draft body and saves it, uploading as well when
 * nas is true. The two MutableState holders carry the latest stored entity and decrypted html
 * between steps, so each removal and the final comparison see the results of earlier steps.
 */
package com.norrovel.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RichNoteDocument

import kotlinx.coroutines.sync.withLock

internal suspend fun saveEncryptedNote(
    draft: RichNoteDocument,
    db: NorroVelDatabase,
    activeId: String,
    nas: Boolean,
    context: Context,
    secret: String,
    saver: EncryptedNoteSave,
    persistedHtml: MutableState<String?>,
    stored: MutableState<NoteEntity?>,
) {
    // distinct() makes a repeated id get handled once.
    draft.deletedAttachmentIds.distinct().forEach { attachmentId ->
        val html = persistedHtml.value ?: draft.html
        val matches = db.attachments().forNote(activeId)
            .filter { AttachmentPreview.matchesLink(it, attachmentId, html) }
        // Having no record is accepted only when the html holds no reference to the id; otherwise
        // check throws and aborts the whole save.
        if (matches.isEmpty()) {
            check(
                EditorAttachmentMarkup.removeReferences(html, listOf(attachmentId)) == html,
            ) { "待删除加密附件记录不明确" }
            return@forEach
        }
        check(matches.size == 1) { "待删除加密附件记录不明确" }
        val attachment = matches.single()
        // The NAS path is used only when nas is true and the record has a remote reference or an
        // unknown upload state.
        if (nas && (
                attachment.remoteRef != null ||
                    attachment.state == "encryptedUploadUnknown"
                )
        ) {
            NasAttachments(context, db).remove(attachment, secret)
        } else {
            // Local removal shares the lock with NAS operations.
            NasOperations.mutex.withLock {
                db.transfers().deleteAttachment(attachment.id)
                db.attachments().delete(attachment.id)
                AttachmentFiles.deleteIfUnreferenced(context, attachment.localRelativePath)
            }
        }
        // Rereads and decrypts the note after each removal, so later matching runs against the
        // current html.
        stored.value = checkNotNull(db.notes().get(activeId))
        persistedHtml.value = EncryptedNoteBody.decrypt(checkNotNull(stored.value).html, secret)
    }
    val body = EditorAttachmentMarkup.removeReferences(
        draft.html,
        draft.deletedAttachmentIds,
    )
    // An unchanged body skips saving and upload entirely.
    if (body == persistedHtml.value) return
    stored.value = saver.draft(checkNotNull(stored.value), draft.title, body, secret)
    if (nas) stored.value = saver.upload(checkNotNull(stored.value), secret)
    // Records the plaintext body that was just saved.
    persistedHtml.value = body
}

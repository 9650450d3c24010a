/*
 * Uploads linked attachments that are not yet published, then confirms against the remote list
 * that every linked one is published before returning the reread note.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun latestNote(
    db: NorroVelDatabase,
    current: NoteEntity,
    context: Context,
    secret: String,
    persistedHtml: MutableState<String?>
): NoteEntity? {
    val html = persistedHtml.value.orEmpty()

    // Each upload builds a fresh EncryptedAttachments, and checkNotNull throws if the note row is
    // missing.
    AttachmentTransferPolicy.unpublishedLinked(html, db.attachments().forNote(current.id))
        .forEach { EncryptedAttachments(context, db, checkNotNull(db.notes().get(current.id)), secret).upload(it) }

    val remote = EncryptedAttachments(context, db, checkNotNull(db.notes().get(current.id)), secret).list()
    // On failure this throws IllegalStateException with the message shown.
    check(AttachmentTransferPolicy.allLinkedPublished(persistedHtml.value.orEmpty(), db.attachments().forNote(current.id), remote)) {
        "加密附件尚未全部保存到 NAS，请核对后重试"
    }

    return db.notes().get(current.id)
}

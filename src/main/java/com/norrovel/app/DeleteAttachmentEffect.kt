/*
 * Removes one attachment from a saved note: it rewrites the note first, then deletes the transfer
 * record and the attachment row.
 */
package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

internal suspend fun deleteAttachmentEffect(
    db: NorroVelDatabase,
    saved: RichNoteDocument,
    item: AttachmentEntity,
) {
    // Throws IllegalStateException if the note row is missing, so nothing is deleted.
    val note = checkNotNull(db.notes().get(saved.id))
    db.notes().upsert(
        LocalNoteSave.afterAttachmentDeletion(note, listOf(item.id), System.currentTimeMillis()),
    )
    db.transfers().deleteAttachment(item.id)
    db.attachments().delete(item.id)
}

/*
 * Deletes a note's transfers, attachments, preference and note row, in that order.
 */
package com.norrovel.app

internal suspend fun NoteMutationRepository.deleteNoteRecords(
    attachments: List<AttachmentEntity>,
    id: String
) {
    attachments.forEach { db.transfers().deleteAttachment(it.id) }
    db.attachments().deleteForNote(id)
    db.metadata().deletePreference(id)
    db.notes().delete(id)
}

/*
 * Saves the note rewritten without one attachment, then deletes that attachment's transfer and
 * attachment rows and returns the saved note.
 */
package com.norrovel.app

suspend fun deleteAttachmentRecord(db: NorroVelDatabase,noteId: String,remote: Boolean,attachment: AttachmentEntity): NoteEntity { val savedNote = requireAttachmentWrite(db, noteId, remote); val updated = LocalNoteSave.afterAttachmentDeletion(savedNote, listOf(attachment.id), System.currentTimeMillis()); db.notes().upsert(updated); db.transfers().deleteAttachment(attachment.id); db.attachments().delete(attachment.id); return updated }

/*
 * Checks entered against the cached encrypted file of an attachment that must belong to note.
 */
package com.norrovel.app

import android.content.Context

internal suspend fun verifyExportedAttachment(
    db: NorroVelDatabase,
    item: AttachmentEntity,
    context: Context,
    entered: String,
    note: NoteEntity
) {
    // A missing row, a row from another note or a null path throws IllegalStateException.
    val cached = checkNotNull(db.attachments().get(item.id)?.takeIf { it.noteId == note.id })
    EncryptedAttachmentFile.verify(
        checkNotNull(EncryptedAttachments.cachedFile(context, checkNotNull(cached.localRelativePath))),
        entered
    )
}

/*
 * Deletes an attachment in one of two ways. It either removes it through NasAttachments and then
 * reloads remote from service, or deletes it locally inside the shared NasOperations lock, where
 * the write check, row delete and file cleanup run together.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norrovel.shared.RemoteAttachmentMetadata
import kotlinx.coroutines.sync.withLock

internal suspend fun deleteEncryptedAttachment(
    onNas: Boolean,
    context: Context,
    db: NorroVelDatabase,
    item: AttachmentEntity,
    password: String,
    service: EncryptedAttachments?,
    remote: MutableState<List<RemoteAttachmentMetadata>>,
    note: NoteEntity,
    nas: Boolean
) {
    if (onNas) {
        NasAttachments(context, db).remove(item, password)
    } else {
        NasOperations.mutex.withLock {
            requireAttachmentWrite(db, note.id, nas)
            db.attachments().delete(item.id)
            AttachmentFiles.deleteIfUnreferenced(context, item.localRelativePath)
        }
        return
    }
    // Reached only on the NAS path. If service is null, checkNotNull throws IllegalStateException
    // after the removal has already happened.
    remote.value = checkNotNull(service).list()
}

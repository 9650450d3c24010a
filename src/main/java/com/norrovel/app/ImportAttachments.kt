/*
 * Copies each given Uri into local attachment storage for a note, then records all copies as
 * "ready" attachment rows in one Room transaction. The write check runs before copying and again
 * inside the transaction, so rows are written only if writing is still allowed after the copying.
 * On any failure, the files copied so far are deleted and the exception is rethrown.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope

internal data class ImportAttachments(
    private val database: NorroVelDatabase,
    private val noteId: String,
    private val remote: Boolean,
    private val uris: List<Uri>,
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<AttachmentEntity> {
        requireAttachmentWrite(database, noteId, remote)
        val stored = mutableListOf<AttachmentEntity>()
        try {
            // Files are copied one at a time, so a failure midway leaves the earlier copies in
            // stored for cleanup.
            uris.forEach { uri ->
                val imported = AttachmentStore(context).import(uri, noteId)
                stored += AttachmentEntity(
                    id = imported.id,
                    noteId = noteId,
                    name = imported.fileName,
                    mimeType = imported.mimeType,
                    size = imported.size,
                    localRelativePath = imported.localUri,
                    remoteRef = null,
                    state = "ready",
                )
            }
            database.withTransaction {
                requireAttachmentWrite(database, noteId, remote)
                stored.forEach { database.attachments().upsert(it) }
            }
            return stored
        } catch (e: Exception) {
            // Remove the files already copied before rethrowing
            stored.forEach { attachment ->
                AttachmentFiles.localFile(context, attachment.localRelativePath)?.delete()
            }
            throw e
        }
    }
}

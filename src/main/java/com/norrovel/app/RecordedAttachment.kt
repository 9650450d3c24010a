package com.norrovel.app

import android.content.Context
import androidx.core.content.FileProvider
import androidx.room.withTransaction
import java.io.File

internal object RecordedAttachment {
    // Imports a recorded audio file as an attachment of the given note.
    suspend fun save(
        context: Context,
        db: NorroVelDatabase,
        noteId: String,
        file: File,
        remote: Boolean = false,
    ): AttachmentEntity {
        // Accepts 1 byte up to 50 MiB (50 × 1024 × 1024 = 52,428,800); empty files and directories
        // fail with IllegalArgumentException.
        require(file.isFile && file.length() in 1..AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES) {
            "录音文件无效或超过 50 MB"
        }
        // FileProvider exposes the file as a content:// URI so it can go
        // through the regular import(uri, noteId) pipeline.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val imported = AttachmentStore(context).import(uri, noteId)
        // The MIME type is always audio/mp4, whatever the file holds.
        val entity =
            AttachmentEntity(
                id = imported.id,
                noteId = noteId,
                name = imported.fileName,
                mimeType = "audio/mp4",
                size = imported.size,
                localRelativePath = imported.localUri,
                remoteRef = null,
                state = "ready",
            )
        // The write check and the row insert commit together; on failure the
        // imported file is removed again.
        return try {
            db.withTransaction {
                requireAttachmentWrite(db, noteId, remote)
                db.attachments().upsert(entity)
            }
            entity
        } catch (throwable: Exception) {
            // Covers a failed write check and a failed upsert alike; the original exception is
            // rethrown after cleanup.
            AttachmentFiles.localFile(context, imported.localUri)?.delete()
            throw throwable
        }
    }
}

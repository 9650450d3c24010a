package com.norrovel.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NasAttachments(
    private val context: Context,
    private val db: NorroVelDatabase
) {
    // Runs under the shared operations lock: checks the attachment is still listed, downloads
    // it into a temp file, verifies it and records the state ("downloading", "ready" or "failed").
    suspend fun download(item: AttachmentEntity) {
        NasOperations.mutex.withLock {
            val dao = db.attachments()
            // The attachment may have been removed while waiting for the lock, so its row is
            // rechecked before any download work starts.
            if (dao.forNote(item.noteId).none { it.id == item.id }) error("附件已移除")
            val detail = detail(item.noteId)
            if (detail.optBoolean("encrypt")) {
                error("请解锁笔记后打开加密附件")
            }
            val remoteRef = JSONObject(checkNotNull(item.remoteRef))
            val current = AttachmentProtocol.parse(detail)
                .firstOrNull { it.id == remoteRef.optString("file_id") }
                ?: error("服务器附件已变化，请刷新")
            // Room is made for the size the server reports now, not the stored size, since the
            // listing may have changed.
            CacheManagement(context).makeRoom(current.size)
            val target = File.createTempFile(
                "attachment-", ".bin",
                File(context.filesDir, "attachments/downloads").apply { mkdirs() }
            )
            dao.upsert(item.copy(state = "downloading"))
            try {
                val (client, session, api) = connection()
                client.downloadFile(
                    session, api,
                    mapOf(
                        "object_id" to item.noteId,
                        "ver" to detail.getString("ver"),
                        "format" to "raw",
                        "file_id" to current.id,
                        "mode" to "download"
                    ),
                    target
                )
                // The file is checked against the current server listing before the record is
                // marked ready, so a bad download never gets a local URI.
                AttachmentProtocol.verify(target, current)
                connection()
                dao.upsert(item.copy(localRelativePath = target.toURI().toString(), state = "ready"))
            } catch (error: Exception) {
                target.delete()
                dao.upsert(item.copy(state = "failed"))
                throw error
            }
        }
    }
}

package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.RemoteSyncPolicy
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

class NasAttachments(private val context: Context) {
    private val db = NorroVelDatabase.get(context)

    // Reads the note again from the NAS and merges it into the local copy. When the remote
    // note reads as removed, the local note and its attachments are deleted and null is returned.
    suspend fun openFresh(id: String): NoteEntity? = NasOperations.mutex.withLock {
        // Local drafts never existed remotely, so a remote-removed reply must not delete them.
        check(id.isNotEmpty() && !id.startsWith("nas-draft-")) { "本机待上传草稿不能按远端笔记清理" }
        val local = checkNotNull(db.notes().get(id)) { "笔记不存在，请同步后重试" }
        val (client, session) = connection()
        val repository = NoteStationReadRepository(client, checkNotNull(LiveConnection.apis), session)
        val json = try {
            detail(id)
        } catch (e: DsmApiException) {
            if (e.safeCode !in setOf(1049, 1054, 1033)) throw e
            // Code 1033 alone is ambiguous, so the full remote list is fetched; the note counts as
            // removed only if it is absent there. Codes 1049 and 1054 are passed as listed.
            val listed = if (e.safeCode == 1033) repository.allNotes().any { it.id == id } else true
            if (!RemoteSyncPolicy.isRemovedRead(e.safeCode ?: -1, listed)) throw e
            currentCoroutineContext().ensureActive()
            // A session change during the remote calls means the result may belong to another
            // login, so nothing local is touched.
            check(connection().second == session) { "登录状态已变化，请重新打开" }
            val items = db.attachments().forNote(id)
            db.withTransaction {
                // The note is compared with the copy read before the network calls; if another
                // writer changed it meanwhile, the delete is abandoned rather than discarding that
                // edit.
                check(db.notes().get(id) == local) { "笔记正在修改，请稍后重新打开" }
                for (item in items) db.transfers().deleteAttachment(item.id)
                db.attachments().deleteForNote(id)
                db.metadata().deletePreference(id)
                db.notes().delete(id)
            }
            // Files are removed only after the transaction commits, and each path once, since
            // several attachments may share a file that another note still references.
            for (path in items.mapNotNull { it.localRelativePath }.distinct()) {
                AttachmentFiles.deleteIfUnreferenced(context, path)
            }
            return@withLock null
        }
        val remote = repository.mapSingle(json)
        check(remote.id == id && remote.readError == null && !remote.recycled) { "NAS 笔记已删除或无法读取，请同步列表" }
        val permission = remote.permission ?: local.permission
        check(permission != "revoked") { "NAS 笔记已删除或无法读取，请同步列表" }
        check(connection().second == session) { "登录状态已变化，请重新打开" }
        val fresh = RemoteMergePolicy.merge(local, remote, System.currentTimeMillis())
        db.withTransaction {
            check(db.notes().get(id) == local) { "笔记正在修改，请稍后重新打开" }
            db.notes().upsert(fresh)
        }
        clearCached(id)
        merge(id, json)
        fresh
    }
}

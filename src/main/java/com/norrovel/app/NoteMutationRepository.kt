package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.withLock

/**
 * Note changes that reach the NAS through NoteStationWriteRepository.live(): upload (create or
 * update), move, delete and conflict resolution, each under the shared NAS mutex, with the local
 * rows brought in line afterwards.
 */
internal class NoteMutationRepository(private val context: Context, internal val db: NorroVelDatabase) {
    // Writes go only to the NAS of the open account, and only while network use is allowed.
    private fun nas(): NoteStationWriteRepository {
        check(PrivacyPreferences(context).networkAllowed()) { "NAS 联网授权已关闭" }
        // This is an identity check, so a database reopened for another account fails even if its
        // rows match.
        check(db === NorroVelDatabase.get(context)) { "账号已变化，请重新同步" }
        return NoteStationWriteRepository.live()
    }

    /**
     * Built from LiveConnection on each call, so it always uses the current client. Any missing
     * part fails with the login message.
     */
    private fun reader() = NoteStationReadRepository(
        checkNotNull(LiveConnection.client) { "请先登录 NAS" },
        checkNotNull(LiveConnection.apis) { "请先登录 NAS" },
        checkNotNull(LiveConnection.session) { "请先登录 NAS" },
    )

    /**
     * Saves the note to the NAS and returns the stored row, which for a draft carries the new NAS
     * id; null when the note no longer exists.
     */
    suspend fun upload(id: String): NoteEntity? = NasOperations.mutex.withLock {
        // A row deleted before the lock was taken gives null, with no NAS call.
        val note = db.notes().get(id) ?: return@withLock null
        when {
            // A clean note is returned as it is and never sent again.
            note.syncState == "clean" -> note
            id.startsWith("nas-draft-") -> create(note)
            else -> confirm(note, nas().update(note))
        }
    }

    // Records the NAS version the text was saved as; an edit made while the write ran keeps the
    // note queued for upload.
    private suspend fun confirm(sent: NoteEntity, saved: RemoteNote): NoteEntity? = db.withTransaction {
        val current = db.notes().get(sent.id) ?: return@withTransaction null
        // Only title and html are compared, so a change to any other field still counts as clean.
        val state = if (current.title == sent.title && current.html == sent.html) "clean" else "pendingUpload"
        current.copy(remoteVersion = saved.version, remoteModified = saved.modified, syncState = state)
            .also { db.notes().upsert(it) }
    }

    private suspend fun create(note: NoteEntity): NoteEntity {
        // A create whose result was never confirmed may already exist on the NAS.
        check(note.syncState !in setOf("creating", "uploadUnknown")) { "上次上传结果待核对，请先同步核对，勿重复上传" }
        val nas = nas()
        // The row is marked "creating" before the NAS call, so a crash during the create leaves
        // the row blocked by the check above.
        db.notes().upsert(note.copy(syncState = "creating"))
        val remoteId = try {
            nas.create(note)
        } catch (cause: Exception) {
            // create's IllegalStateException may come after the NAS took the note (no id came
            // back), so only the other early rejections restore the draft.
            db.notes().upsert(
                if (cause !is IllegalStateException && UploadRejection.beforeSubmission(cause)) note
                else note.copy(syncState = "uploadUnknown")
            )
            throw cause
        }
        val saved = try {
            reader().note(remoteId).also {
                // The read-back must match the id and the text sent. Otherwise the result counts
                // as unconfirmed.
                check(it.id == remoteId && it.title == note.title && it.html == note.html) { "NAS 保存后的内容与本地不同，请同步核对" }
            }
        } catch (cause: Exception) {
            db.notes().upsert(note.copy(syncState = "uploadUnknown"))
            throw cause
        }
        // The row moves to the NAS id, taking its attachments and preference along.
        return db.withTransaction {
            // If the draft row was deleted during the upload, the sent note is used, so the NAS
            // copy still gets a local row.
            val current = db.notes().get(note.id) ?: note
            val state = if (current.title == note.title && current.html == note.html) "clean" else "pendingUpload"
            val uploaded = current.copy(
                id = saved.id, parentId = saved.parentId ?: current.parentId,
                remoteModified = saved.modified, remoteVersion = saved.version, syncState = state,
                permission = saved.permission ?: current.permission, owner = saved.owner ?: current.owner,
            )
            db.notes().upsert(uploaded)
            // Attachments and the preference are moved before the old row and preference are
            // removed. All of this happens in one transaction, so nothing is left pointing at the
            // draft id.
            db.attachments().forNote(note.id).forEach { db.attachments().upsert(it.copy(noteId = saved.id)) }
            db.metadata().preference(note.id)?.let { db.metadata().savePreference(it.copy(noteId = saved.id)) }
            db.metadata().deletePreference(note.id)
            db.notes().delete(note.id)
            uploaded
        }
    }

    suspend fun delete(id: String, remote: Boolean): Unit = NasOperations.mutex.withLock {
        checkNotNull(db.notes().get(id)) { "笔记不存在，请刷新后重试" }
        // A draft that never reached the NAS has nothing to delete there.
        if (remote && !id.startsWith("nas-draft-")) nas().delete(id)
        // The attachment rows are read before the transaction deletes them, so their files can
        // still be found afterwards.
        val attachments = db.attachments().forNote(id)
        db.withTransaction { deleteNoteRecords(attachments, id) }
        // Each distinct path is removed only when no other record refers to it, and only after the
        // rows are gone.
        attachments.mapNotNull { it.localRelativePath }.distinct().forEach { AttachmentFiles.deleteIfUnreferenced(context, it) }
    }

    suspend fun move(id: String, target: String?, remote: Boolean): Unit = NasOperations.mutex.withLock {
        val note = checkNotNull(db.notes().get(id)) { "笔记不存在，请刷新后重试" }
        // A local move changes only parentId. It leaves the remote version and syncState alone.
        if (!remote) {
            db.notes().upsert(note.copy(parentId = target))
            return@withLock
        }
        val moved = nas().move(note, checkNotNull(target) { "请选择 NAS 记事本" })
        db.withTransaction {
            // If the row was deleted while the move ran, there is nothing to record.
            val current = db.notes().get(id) ?: return@withTransaction
            db.notes().upsert(current.copy(parentId = moved.parentId, remoteVersion = moved.version, remoteModified = moved.modified))
        }
    }

    /**
     * Settles a conflict against the NAS copy the user saw ([expected]); ConflictResolver tells
     * which of the two versions stay.
     */
    suspend fun resolve(id: String, choice: ConflictChoice, expected: RemoteNote): Unit = NasOperations.mutex.withLock {
        val local = checkNotNull(db.notes().get(id)) { "笔记不存在，请刷新后重试" }
        check(expected.id == id) { "NAS 返回不同笔记" }
        val localVersion = ConflictVersion(local.title, local.html, local.localModified)
        val remoteVersion = ConflictVersion(expected.title, expected.html, expected.modified)
        val kept = ConflictResolver.resolve(localVersion, remoteVersion, choice)
        val nas = nas()
        // The NAS copy is dropped, so the local text is uploaded with the version the user saw as
        // its base.
        if (remoteVersion !in kept) {
            // The local text replaces the NAS copy, which must still be the one the user saw.
            val pending = local.copy(syncState = "pendingUpload", remoteVersion = expected.version, remoteModified = expected.modified)
            confirm(pending, nas.update(pending))
            return@withLock
        }
        // The NAS note is read again to confirm it still equals [expected] before anything local
        // changes.
        val current = reader().note(id)
        check(current.version == expected.version && current.title == expected.title && current.html == expected.html) {
            "NAS 笔记已变化，请重新打开冲突处理"
        }
        if (localVersion in kept) {
            // The local text is kept as a new NAS note in the same notebook before the NAS copy
            // replaces it here.
            val now = System.currentTimeMillis()
            // The copy keeps the local notebook and falls back to the NAS one when the local note
            // has none.
            val copy = NoteEntity("nas-draft-${UUID.randomUUID()}", local.parentId ?: current.parentId, local.title, local.html, null, now, "pendingUpload", createdAt = now)
            db.notes().upsert(copy)
            // If this create throws, the merge below never runs and the conflicted row stays as it
            // was.
            create(copy)
        }
        // The NAS copy is merged into the existing row, which keeps its id.
        db.notes().upsert(RemoteMergePolicy.merge(local, current, System.currentTimeMillis()))
    }
}

package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.AttachmentPolicy
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NasAttachments(private val context: Context, private val db: NorroVelDatabase) {
    /**
     * Holding the shared NAS mutex keeps other NAS operations from changing the note between these
     * checks and the upload.
     */
    suspend fun upload(item: AttachmentEntity) = NasOperations.mutex.withLock {
        check(db.attachments().forNote(item.noteId).any { it.id == item.id }) { "附件已移除" }
        val note = checkNotNull(db.notes().get(item.noteId))
        val ref = AttachmentPolicy.uploadReference(note.html, item.id, item.mimeType, item.name)
        val params = AttachmentProtocol.uploadParams(note, ref)
        val file = checkNotNull(AttachmentFiles.localFile(context, item.localRelativePath)) { "附件文件已丢失" }
        require(AttachmentPolicy.canImport(file.length())) { "附件不能超过 50 MB" }
        var remote = detail(item.noteId)
        // The upload targets the note as last synced, so the NAS copy's body and title must still
        // equal the local ones.
        check(NoteBodyParser.body(remote) == note.html && remote.optString("title") == note.title) { "NAS 笔记已变化，请先同步" }
        val localHash = AttachmentProtocol.md5(file)
        var listedAttachment = AttachmentPolicy.matchingUpload(
            AttachmentProtocol.parse(remote),
            item.name,
            file.length(),
            localHash,
            ref
        )
        if (listedAttachment == null) {
            // With no exact match, an entry with the same name, hash and reference means the
            // listing lacks the data needed to match it; stop instead of uploading a duplicate.
            check(
                AttachmentProtocol.parse(remote).none {
                    it.name == item.name && it.md5.equals(localHash, true) && it.ref == ref.orEmpty()
                }
            ) { "NAS 附件元数据不完整或重复，请先核对，未重复上传" }
            check(remote.optString("ver") == note.remoteVersion) { "NAS 笔记版本已变化，请先同步" }
            // A previous attempt whose result was never confirmed blocks a new upload, because the
            // NAS may already hold that file and a second upload would duplicate it.
            check(item.state !in setOf("uploading", "uploadUnknown")) {
                "上次附件上传结果待核对，请刷新附件列表，勿重复上传"
            }
            db.attachments().upsert(item.copy(state = "uploading"))
            var submitted = false
            try {
                val (client, session, api) = connection()
                client.uploadFile(session, api, params, file, item.name, item.mimeType).also {
                    submitted = true
                    NoteStationWriteRepository.validate(it)
                }
                remote = detail(item.noteId)
                listedAttachment = AttachmentPolicy.matchingUpload(
                    AttachmentProtocol.parse(remote),
                    item.name,
                    file.length(),
                    localHash,
                    ref
                ) ?: error("上传结果待核对，请刷新附件列表")
            } catch (e: Exception) {
                // Once the upload was submitted its outcome is unknown, so the attachment is flagged for review
                db.attachments().upsert(
                    if (!submitted && UploadRejection.beforeSubmission(e)) item
                    else item.copy(state = "uploadUnknown")
                )
                // Rethrow after recording the state, so the caller still sees the failure; the
                // stored state decides whether a retry is allowed.
                throw e
            }
        }
        // The remote note is re-read after uploading, so the body is checked again before
        // recording the new version.
        check(NoteBodyParser.body(remote) == note.html && remote.optString("title") == note.title) {
            "上传后正文发生变化，请同步核对"
        }
        // Called only for its checks; the result is unused before the local records are written.
        connection()
        db.withTransaction {
            val meta = JSONObject()
                .put("file_id", listedAttachment!!.id)
                .put("ver", remote.getString("ver"))
                .put("md5", localHash)
                .put("ref", listedAttachment!!.ref)
            db.attachments().upsert(item.copy(remoteRef = meta.toString(), state = "ready"))
            val current = checkNotNull(db.notes().get(note.id))
            // Local edits made while the upload ran keep the note queued for upload instead of
            // being marked clean.
            val state = if (current.html == note.html && current.title == note.title) {
                "clean"
            } else {
                "pendingUpload"
            }
            db.notes().upsert(
                current.copy(
                    remoteVersion = remote.getString("ver"),
                    remoteModified = remote.optLong("mtime"),
                    syncState = state
                )
            )
        }
    }
}

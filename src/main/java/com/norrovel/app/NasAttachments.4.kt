package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.EditorAttachmentMarkup
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class NasAttachments(
    private val context: Context,
    private val db: NorroVelDatabase,
) {
    suspend fun remove(item: AttachmentEntity, password: String?) = NasOperations.mutex.withLock {
        val note = db.notes().get(item.noteId) ?: throw IllegalStateException("笔记不存在")
        val encrypted = EncryptedNoteBody.isEncrypted(note.html)
        val authorizedLocalUpload = note.syncState == "pendingUpload" && !encrypted
        // Deletion needs a note that is clean, or unencrypted and pending upload, and that has a
        // remote version; any other state could overwrite unsynced edits or a conflict.
        if ((note.syncState != "clean" && !authorizedLocalUpload) || note.remoteVersion == null) {
            throw IllegalStateException("请先完成笔记保存或处理冲突，再删除 NAS 附件")
        }
        val preflight = detail(note.id)
        SharedAccess.requireWrite(preflight)
        val remoteRef = item.remoteRef?.let { JSONObject(it) }
        val expectedFileId = remoteRef?.optString("file_id").orEmpty()
        // Match by file id, or by ref, name and md5 when no file id was recorded.
        val matches = AttachmentProtocol.parse(preflight).filter { metadata ->
            metadata.id == expectedFileId ||
                (expectedFileId.isBlank() && metadata.ref == item.id &&
                    metadata.name == item.name &&
                    metadata.md5.equals(remoteRef?.optString("md5"), ignoreCase = true))
        }
        // More than one match means the target cannot be identified, so nothing is deleted rather
        // than guessing.
        if (matches.size > 1) throw IllegalStateException("附件身份不明确，未删除")
        val remote = matches.singleOrNull()
        // Without a recorded file id, the server must show exactly one matching attachment before
        // anything is touched.
        if (expectedFileId.isBlank() && remote == null) {
            throw IllegalStateException("请先核对附件上传结果，再删除 NAS 附件")
        }
        // Every id the markup might use for this attachment is removed, so blank entries from
        // absent refs are passed along too.
        val expectedRefs = listOf(item.id, expectedFileId, remoteRef?.optString("ref").orEmpty(), remote?.ref.orEmpty())
        if (encrypted && password == null) throw IllegalStateException("请解锁笔记后删除附件")
        val localBody = if (encrypted) EncryptedNoteBody.decrypt(note.html, checkNotNull(password)) else note.html
        val expectedLocal = EditorAttachmentMarkup.removeReferences(localBody, expectedRefs)
        val preflightBody = NoteBodyParser.body(preflight)
        val preflightPlain = if (encrypted) EncryptedNoteBody.decrypt(preflightBody, checkNotNull(password)) else preflightBody
        // For a pending upload the local body differs from the server, so only the version is
        // compared and the server body is edited instead of the local one.
        if (authorizedLocalUpload) {
            if (preflight.optString("ver") != note.remoteVersion) {
                throw IllegalStateException("NAS 版本已变化，请同步后重试")
            }
        } else if (preflight.optString("title") != note.title ||
            (preflightBody != note.html && (remote != null || preflightPlain != expectedLocal))
        ) {
            throw IllegalStateException("NAS 笔记已变化，请同步后重试")
        }
        val expectedRemote = if (authorizedLocalUpload) {
            EditorAttachmentMarkup.removeReferences(preflightPlain, expectedRefs)
        } else {
            expectedLocal
        }
        var response = preflight
        // A write is sent only when the server still lists the attachment or its body still
        // references it; when neither holds, the remote side already matches and only local
        // cleanup runs.
        if (remote != null || preflightPlain != expectedRemote) {
            if (preflight.optString("ver") != note.remoteVersion) throw IllegalStateException("NAS 版本已变化，请同步后重试")
            val params = mutableMapOf<String, Any>(
                "object_id" to note.id,
                "ver" to preflight.getString("ver"),
                "check_conflict" to true,
                "commit_msg" to JSONObject().put("device", "Bright Note"),
            )
            if (remote != null) {
                params["attachment"] = JSONArray().put(JSONObject().put("action", "delete").put("file_id", remote.id))
            }
            if (preflightPlain != expectedRemote) {
                val content = if (encrypted) EncryptedNoteBody.encrypt(expectedRemote, checkNotNull(password)) else expectedRemote
                params["content"] = content
                params["brief"] = if (encrypted) "" else NoteText.preview(expectedRemote).take(200)
            }
            val (client, session, api) = connection()
            // Encrypted writes need a short-lived token created with the note password, here for a
            // 120 second duration.
            if (encrypted) {
                params["encrypt"] = true
                val cacheApi = checkNotNull(client.discover()["SYNO.NoteStation.Note.Encrypt"])
                val cache = client.writeNote(
                    "create",
                    session,
                    cacheApi,
                    mapOf("object_id" to note.id, "password" to checkNotNull(password), "duration" to 120),
                    1,
                )
                params["token"] = cache.getString("token")
            }
            NoteStationWriteRepository.validate(client.writeNote("set", session, api, params))
            response = detail(note.id)
        }
        // After the write, the fresh detail is checked again: a changed title, a still-listed
        // attachment or an unexpected body leaves local files in place.
        if (response.optString("title") != preflight.optString("title")) throw IllegalStateException(
            "NAS 笔记已变化，请核对删除结果",
        )
        val expectedRemoteId = remote?.id ?: expectedFileId
        if (AttachmentProtocol.parse(response).any { it.id == expectedRemoteId }) {
            throw IllegalStateException("NAS 尚未确认附件删除，本机文件已保留")
        }
        val verifiedBody = NoteBodyParser.body(response)
        val verifiedPlain = if (encrypted) EncryptedNoteBody.decrypt(verifiedBody, checkNotNull(password)) else verifiedBody
        if (verifiedPlain != expectedRemote) throw IllegalStateException("NAS 删除后的正文待核对，本机文件已保留")
        // The result is unused; the call only runs connection() again once the remote delete is
        // verified, before local rows are touched.
        connection()
        val currentAttachmentsAfterDelete = db.attachments().forNote(note.id)

        // Local rows are matched by id or by a stored file id equal to the deleted one; a
        // malformed remoteRef counts as no match.
        val rowsToDelete = currentAttachmentsAfterDelete.filter { local ->
            local.id == item.id || local.remoteRef?.let {
                runCatching { JSONObject(it).optString("file_id") == expectedRemoteId }.getOrDefault(false)
            } == true
        }
        // The local note is re-read inside the transaction and must equal the copy read at the
        // start; any local edit made during the network round trip aborts the save, and the NAS
        // change is left for sync to reconcile.
        db.withTransaction {
            val currentNote = db.notes().get(note.id)
            check(currentNote == note) { "本机笔记已变化，请核对删除结果" }
            val noteToSave = if (encrypted) {
                note.copy(
                    html = verifiedBody,
                    remoteModified = response.optLong("mtime"),
                    remoteVersion = response.getString("ver"),
                )
            } else {
                LocalNoteSave.afterAttachmentDeletion(
                    note,
                    expectedRefs,
                    System.currentTimeMillis(),
                    RemoteNote(
                        note.id,
                        note.parentId,
                        response.getString("title"),
                        verifiedBody,
                        response.optLong("mtime"),
                        response.getString("ver"),
                    ),
                )
            }
            db.notes().upsert(noteToSave)
            rowsToDelete.forEach {
                db.transfers().deleteAttachment(it.id)
                db.attachments().delete(it.id)
            }
            // Files are deleted only when no other row still references the path, and each path is
            // checked once.
            rowsToDelete.mapNotNull { it.localRelativePath }.distinct().forEach {
                AttachmentFiles.deleteIfUnreferenced(context, it)
            }
        }
    }
}

/*
 * Keeps a note's attachment rows and cached files in step with the NAS copy of that note, and
 * uploads or deletes single attachments. Each public operation runs under NasOperations.mutex,
 * reads the note fresh through detail(), checks it against the local snapshot, and only then
 * writes to the database inside a transaction. connection() is called again before local writes so
 * that a withdrawn network consent or a changed login stops the operation. Local files are removed
 * only after their rows are cleared, using deleteIfUnreferenced.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RemoteAttachmentMetadata
import com.norrovel.shared.RemoteSyncPolicy
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class NasAttachments(private val context: Context, internal val db: NorroVelDatabase, private val suppliedConnection: (()->Triple<DsmClient,LiveSession,DiscoveredApi>)?=null, private val checkCurrent:()->Unit={}) {
    // Checks run in order: the caller's checkCurrent hook, the network consent, then either the
    // supplied connection or the live login, which requires this database to be the active
    // account's one.
    private fun connection(): Triple<DsmClient,LiveSession,DiscoveredApi> { checkCurrent(); if(!PrivacyPreferences(context).networkAllowed())error("NAS 联网授权已撤回"); suppliedConnection?.let{return it()}; if(db!==NorroVelDatabase.get(context))error("请登录对应 NAS 账号"); val client=LiveConnection.client?: error("请先登录 NAS"); val session=checkNotNull(LiveConnection.session); val api=checkNotNull(LiveConnection.apis?.get("SYNO.NoteStation.Note")); return Triple(client,session,api) }
    // A recycled note is thrown as code 1049, so callers handle it like a removed read; an id
    // mismatch fails before any attachment work.
    private fun detail(id:String):JSONObject { val (client,session,api)=connection(); val note=NoteBodyParser.unwrap(client.writeNote("get",session,api, mapOf("object_id" to id))); if(note.optString("object_id")!=id)error("NAS 返回不同笔记，未执行附件操作"); if(note.optBoolean("recycle"))throw DsmApiException(1049); return note }
    // Reconciles remote attachment metadata with local rows, keeping a cached file only while it still verifies.
    private suspend fun merge(noteId:String,detail:JSONObject){ val version=detail.optString("ver"); val remote=AttachmentProtocol.parse(detail); remote.forEach{remoteFile ->
        val candidates=db.attachments().forNote(noteId)
        // Rows are matched by the file_id stored in remoteRef; a row whose remoteRef is not valid
        // JSON counts as no match.
        val current=candidates.firstOrNull{candidate -> candidate.remoteRef!=null && runCatching{org.json.JSONObject(candidate.remoteRef).optString("file_id")==remoteFile.id}.getOrDefault(false)}
        val refJson=org.json.JSONObject().put("file_id",remoteFile.id).put("ver",version).put("md5",remoteFile.md5).put("ref",remoteFile.ref).toString()
        // A cached file is kept only if it still verifies against the remote metadata; otherwise
        // the row loses its path and is stored as "remote", to be downloaded again.
        val existingPath=current?.localRelativePath; val file=existingPath?.let{AttachmentFiles.localFile(context,it)}; val ready=file?.let{runCatching{AttachmentProtocol.verify(it,remoteFile)}.isSuccess}==true
        // Rows are re-read on each pass, so an earlier upsert in this loop is visible. New rows
        // get the id "remote-att-<noteId>-<fileId>".
        db.attachments().upsert(AttachmentEntity(current?.id ?: "remote-att-$noteId-${remoteFile.id}",noteId,remoteFile.name,remoteFile.mime,remoteFile.size,if(ready)current?.localRelativePath else null,refJson,if(ready)"ready" else "remote"))
        }
    }
    suspend fun clearCached(id:String){ val attachments=db.attachments().forNote(id)
        // Only copies of NAS files go; a file that only the phone holds, not uploaded yet, stays.
        .filter{ it.remoteRef!=null && it.state !in AttachmentTransferPolicy.uncertainStates }
        // Rows are cleared in one transaction before any file is deleted, so deleteIfUnreferenced
        // no longer sees these rows as references.
        db.withTransaction{ attachments.forEach{ db.attachments().upsert(it.copy(localRelativePath=null,state="remote")) } }
        attachments.mapNotNull{it.localRelativePath}.distinct().forEach{ AttachmentFiles.deleteIfUnreferenced(context,it) }
    }

    // Reads the note again from the NAS and merges it into the local copy. When the remote
    // note reads as removed, the local note and its attachments are deleted and null is returned.
    suspend fun openFresh(id: String): NoteEntity? = NasOperations.mutex.withLock {
        // nas-draft ids exist only on the phone and must never reach the removal path below.
        check(id.isNotEmpty() && !id.startsWith("nas-draft-")) { "本机待上传草稿不能按远端笔记清理" }
        // This snapshot is compared again inside each transaction, so an edit made while the NAS
        // call ran aborts the write.
        val local = checkNotNull(db.notes().get(id)) { "笔记不存在，请同步后重试" }
        val (client, session) = connection()
        val repository = NoteStationReadRepository(client, checkNotNull(LiveConnection.apis), session)
        val json = try {
            detail(id)
        } catch (e: DsmApiException) {
            if (e.safeCode !in setOf(1049, 1054, 1033)) throw e
            // For 1033 the full note list is consulted; a note that is still listed is not treated
            // as removed.
            val listed = if (e.safeCode == 1033) repository.allNotes().any { it.id == id } else true
            if (!RemoteSyncPolicy.isRemovedRead(e.safeCode ?: -1, listed)) throw e
            // Cancellation and a changed login are checked before the destructive step, not after.
            currentCoroutineContext().ensureActive()
            check(connection().second == session) { "登录状态已变化，请重新打开" }
            // Attachment rows are read before the transaction so their file paths remain known
            // after the rows are deleted.
            val items = db.attachments().forNote(id)
            db.withTransaction {
                check(db.notes().get(id) == local) { "笔记正在修改，请稍后重新打开" }
                for (item in items) db.transfers().deleteAttachment(item.id)
                db.attachments().deleteForNote(id)
                db.metadata().deletePreference(id)
                db.notes().delete(id)
            }
            // Files are deleted after the commit, once no row references them.
            for (path in items.mapNotNull { it.localRelativePath }.distinct()) {
                AttachmentFiles.deleteIfUnreferenced(context, path)
            }
            return@withLock null
        }
        val remote = repository.mapSingle(json)
        // A read that maps to an error, a recycled note or another id is refused rather than
        // merged.
        check(remote.id == id && remote.readError == null && !remote.recycled) { "NAS 笔记已删除或无法读取，请同步列表" }
        // When the NAS gives no permission, the local one is kept for the revoked check.
        val permission = remote.permission ?: local.permission
        check(permission != "revoked") { "NAS 笔记已删除或无法读取，请同步列表" }
        check(connection().second == session) { "登录状态已变化，请重新打开" }
        // A phone-side change not yet uploaded is kept, as the sync's merge keeps it.
        val fresh = if (local.syncState in setOf("pendingUpload", "conflict")) local else RemoteMergePolicy.merge(local, remote, System.currentTimeMillis())
        db.withTransaction {
            check(db.notes().get(id) == local) { "笔记正在修改，请稍后重新打开" }
            db.notes().upsert(fresh)
        }
        // clearCached drops the cached copies first, so merge rebuilds the rows from the fresh
        // metadata, and cleared rows return as "remote".
        clearCached(id)
        merge(id, json)
        fresh
    }

    // Deletes one attachment on the NAS, verifies the result by reading the note back, then
    // removes the local rows and files. Repeating a call after a remote success skips the write
    // and only performs the verification and local cleanup.
    suspend fun remove(item: AttachmentEntity, password: String? = null) = NasOperations.mutex.withLock {
        val note = db.notes().get(item.noteId) ?: throw IllegalStateException("笔记不存在")
        val encrypted = EncryptedNoteBody.isEncrypted(note.html)
        // A pending upload of an unencrypted note may proceed, because its local body differs from
        // the NAS body by design.
        val authorizedLocalUpload = note.syncState == "pendingUpload" && !encrypted
        if ((note.syncState != "clean" && !authorizedLocalUpload) || note.remoteVersion == null) {
            throw IllegalStateException("请先完成笔记保存或处理冲突，再删除 NAS 附件")
        }
        val preflight = detail(note.id)
        SharedAccess.requireWrite(preflight)
        val remoteRef = item.remoteRef?.let { JSONObject(it) }
        // Empty when the row has no remoteRef or no file_id in it.
        val expectedFileId = remoteRef?.optString("file_id").orEmpty()
        // Match by file id, or by ref, name and md5 when no file id was recorded.
        val matches = AttachmentProtocol.parse(preflight).filter { metadata ->
            metadata.id == expectedFileId ||
                (expectedFileId.isBlank() && metadata.ref == item.id &&
                    metadata.name == item.name &&
                    metadata.md5.equals(remoteRef?.optString("md5"), ignoreCase = true))
        }
        // Two matching entries would make the deletion target unclear, so nothing is deleted.
        if (matches.size > 1) throw IllegalStateException("附件身份不明确，未删除")
        val remote = matches.singleOrNull()
        if (expectedFileId.isBlank() && remote == null) {
            throw IllegalStateException("请先核对附件上传结果，再删除 NAS 附件")
        }
        // Every id under which the attachment may appear in the markup; all of them are stripped
        // from the body.
        val expectedRefs = listOf(item.id, expectedFileId, remoteRef?.optString("ref").orEmpty(), remote?.ref.orEmpty())
        if (encrypted && password == null) throw IllegalStateException("请解锁笔记后删除附件")
        val localBody = if (encrypted) EncryptedNoteBody.decrypt(note.html, checkNotNull(password)) else note.html
        // The local body as it should look once the attachment is gone.
        val expectedLocal = EditorAttachmentMarkup.removeReferences(localBody, expectedRefs)
        val preflightBody = NoteBodyParser.body(preflight)
        val preflightPlain = if (encrypted) EncryptedNoteBody.decrypt(preflightBody, checkNotNull(password)) else preflightBody
        // For a pending upload only the version must match. Otherwise title and body must equal
        // the local ones, except when the attachment is already gone remotely and the remote body
        // already matches expectedLocal, which is the state a completed earlier deletion leaves.
        if (authorizedLocalUpload) {
            if (preflight.optString("ver") != note.remoteVersion) {
                throw IllegalStateException("NAS 版本已变化，请同步后重试")
            }
        } else if (preflight.optString("title") != note.title ||
            (preflightBody != note.html && (remote != null || preflightPlain != expectedLocal))
        ) {
            throw IllegalStateException("NAS 笔记已变化，请同步后重试")
        }
        // For a pending upload the references are stripped from the NAS body, so unsent local
        // edits are not written to the NAS here.
        val expectedRemote = if (authorizedLocalUpload) {
            EditorAttachmentMarkup.removeReferences(preflightPlain, expectedRefs)
        } else {
            expectedLocal
        }
        var response = preflight
        // A write is needed only if the file is still listed or the body still contains a
        // reference; for example, remote == null with an already stripped body skips straight to
        // verification.
        if (remote != null || preflightPlain != expectedRemote) {
            if (preflight.optString("ver") != note.remoteVersion) throw IllegalStateException("NAS 版本已变化，请同步后重试")
            // check_conflict with the read version lets the NAS reject the write if the note
            // changed in between.
            val params = mutableMapOf<String, Any>(
                "object_id" to note.id,
                "ver" to preflight.getString("ver"),
                "check_conflict" to true,
                "commit_msg" to JSONObject().put("device", "Bright Note"),
            )
            if (remote != null) {
                params["attachment"] = JSONArray().put(JSONObject().put("action", "delete").put("file_id", remote.id))
            }
            // Content and brief are sent only when the body changes; an encrypted note gets an
            // empty brief.
            if (preflightPlain != expectedRemote) {
                params["content"] = if (encrypted) EncryptedNoteBody.encrypt(expectedRemote, checkNotNull(password)) else expectedRemote
                params["brief"] = if (encrypted) "" else NoteText.preview(expectedRemote).take(200)
            }
            val (client, session, api) = connection()
            if (encrypted) {
                params["encrypt"] = true
                // Encrypted writes need a token, created on the Encrypt API from the note password
                // and passed with the set call.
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
            // The response is validated, then the note is read again so the checks below run on
            // the stored state, not on the reply.
            NoteStationWriteRepository.validate(client.writeNote("set", session, api, params))
            response = detail(note.id)
        }
        if (response.optString("title") != preflight.optString("title")) throw IllegalStateException(
            "NAS 笔记已变化，请核对删除结果",
        )
        val expectedRemoteId = remote?.id ?: expectedFileId
        // If the NAS still lists the file, the local rows and files stay untouched.
        if (AttachmentProtocol.parse(response).any { it.id == expectedRemoteId }) {
            throw IllegalStateException("NAS 尚未确认附件删除，本机文件已保留")
        }
        val verifiedBody = NoteBodyParser.body(response)
        val verifiedPlain = if (encrypted) EncryptedNoteBody.decrypt(verifiedBody, checkNotNull(password)) else verifiedBody
        if (verifiedPlain != expectedRemote) throw IllegalStateException("NAS 删除后的正文待核对，本机文件已保留")
        // Called only for its checks, so consent or login changes stop the local cleanup.
        connection()

        // Besides the item itself, any other row pointing to the same remote file is removed.
        val rowsToDelete = db.attachments().forNote(note.id).filter { local ->
            local.id == item.id || local.remoteRef?.let {
                runCatching { JSONObject(it).optString("file_id") == expectedRemoteId }.getOrDefault(false)
            } == true
        }
        db.withTransaction {
            check(db.notes().get(note.id) == note) { "本机笔记已变化，请核对删除结果" }
            // An encrypted note stores the verified ciphertext and new version as is; a plaintext
            // note goes through afterAttachmentDeletion with the verified NAS state.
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
            // Files go after their rows, so deleteIfUnreferenced sees only the remaining
            // references.
            rowsToDelete.mapNotNull { it.localRelativePath }.distinct().forEach {
                AttachmentFiles.deleteIfUnreferenced(context, it)
            }
        }
    }

    // refresh and allLinkedPublished both run under the shared NAS mutex.
    suspend fun refresh(id: String) = NasOperations.mutex.withLock {
        val local = checkNotNull(db.notes().get(id))
        // The encrypted check runs before the nas-draft check, so a locked draft still throws.
        if (EncryptedNoteBody.isEncrypted(local.html)) throw IllegalStateException("请解锁笔记后打开加密附件")
        if (id.startsWith("nas-draft-")) return@withLock
        val detail = detail(id)
        // An id mismatch or an encrypted NAS copy is refused before merging.
        if (detail.optString("object_id") != id || detail.optBoolean("encrypt")) throw IllegalStateException("无法读取附件")
        merge(id, detail)
    }

    suspend fun allLinkedPublished(note: NoteEntity, requiredIds: List<String> = emptyList()): Boolean = NasOperations.mutex.withLock {
        val detail = detail(note.id)
        // The check fails when the NAS body or title differs from the given note, so the result
        // always describes this exact text.
        if (NoteBodyParser.body(detail) != note.html || detail.optString("title") != note.title) {
            throw IllegalStateException("NAS 正文已变化，请同步核对")
        }
        AttachmentTransferPolicy.allLinkedPublished(
            note.html,
            db.attachments().forNote(note.id),
            AttachmentProtocol.parse(detail),
            requiredIds
        )
    }

    // Loads the inline images referenced by a note's HTML and downloads the attachments that are missing locally.
    suspend fun loadInlineImages(id: String, html: String) {
        // The mutex is held only for the metadata work. download takes the same non-reentrant
        // Mutex, so it must run after the lock is released.
        val pending = NasOperations.mutex.withLock {
            val local = db.notes().get(id)
            // Stale HTML, encrypted bodies and drafts yield an empty list and no NAS call for
            // drafts or stale HTML.
            if (local?.html != html || EncryptedNoteBody.isEncrypted(html) || id.startsWith("nas-draft-")) return@withLock emptyList()
            val remote = detail(id)
            if (remote.optBoolean("encrypt") || NoteBodyParser.body(remote) != html) return@withLock emptyList()
            val images = AttachmentProtocol.parse(remote).filter { AttachmentPolicy.isImage(it.mime, it.name) }
            // Whether an image name is unique among the note's images is passed to
            // referencesImage, which decides how strictly to match it.
            val sameNameImages = images.groupBy { it.name }
            images.filter {
                AttachmentPreview.referencesImage(html, it, sameNameImages[it.name]?.size == 1)
            }.also { merge(id, remote) }
        }
        pending.forEach { attachment ->
            coroutineContext.ensureActive()
            val localNote = db.notes().get(id)
            // If the note was edited meanwhile, the rest of the downloads are dropped.
            if (localNote?.html != html) return
            val local = db.attachments().forNote(id).firstOrNull {
                runCatching { JSONObject(it.remoteRef ?: "").optString("file_id") == attachment.id }.getOrDefault(false)
            } ?: return@forEach
            if (AttachmentFiles.localFile(context, local.localRelativePath) == null) {
                // A failed image is skipped so the others still load; cancellation is rethrown.
                try { download(local) } catch (ex: CancellationException) { throw ex } catch (_: Exception) {}
            }
        }
    }

    // Runs under the shared operations lock: checks the attachment is still listed, downloads
    // it into a temp file, verifies it and records the state ("downloading", "ready" or "failed").
    suspend fun download(item: AttachmentEntity) {
        NasOperations.mutex.withLock {
            val dao = db.attachments()
            // A row deleted since the caller read it is not downloaded.
            if (dao.forNote(item.noteId).none { it.id == item.id }) error("附件已移除")
            val detail = detail(item.noteId)
            if (detail.optBoolean("encrypt")) {
                error("请解锁笔记后打开加密附件")
            }
            val remoteRef = JSONObject(checkNotNull(item.remoteRef))
            // The stored file_id must still be listed; otherwise the caller must refresh first.
            val current = AttachmentProtocol.parse(detail)
                .firstOrNull { it.id == remoteRef.optString("file_id") }
                ?: error("服务器附件已变化，请刷新")
            // Space for the listed size is made before the temp file is created.
            CacheManagement(context).makeRoom(current.size)
            val target = File.createTempFile(
                "attachment-", ".bin",
                File(context.filesDir, "attachments/downloads").apply { mkdirs() }
            )
            // The row shows "downloading" only while the transfer runs; each exit writes "ready"
            // or "failed".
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
                AttachmentProtocol.verify(target, current)
                // Called only for its checks, so consent or login changes stop the "ready" state.
                connection()
                // The temp file's URI string is stored as the local path.
                dao.upsert(item.copy(localRelativePath = target.toURI().toString(), state = "ready"))
            } catch (error: Exception) {
                // On any failure, including verification, the partial file is deleted and the row
                // is set to "failed" before rethrowing.
                target.delete()
                dao.upsert(item.copy(state = "failed"))
                throw error
            }
        }
    }

    suspend fun upload(item: AttachmentEntity) = NasOperations.mutex.withLock {
        check(db.attachments().forNote(item.noteId).any { it.id == item.id }) { "附件已移除" }
        val note = checkNotNull(db.notes().get(item.noteId))
        // The reference under which the note's markup links this attachment; it is sent with the
        // upload and used to find the result.
        val ref = AttachmentPolicy.uploadReference(note.html, item.id, item.mimeType, item.name)
        val params = AttachmentProtocol.uploadParams(note, ref)
        val file = checkNotNull(AttachmentFiles.localFile(context, item.localRelativePath)) { "附件文件已丢失" }
        require(AttachmentPolicy.canImport(file.length())) { "附件不能超过 50 MB" }
        var remote = detail(item.noteId)
        // The upload is refused unless the NAS body and title equal the local ones.
        check(NoteBodyParser.body(remote) == note.html && remote.optString("title") == note.title) { "NAS 笔记已变化，请先同步" }
        val localHash = AttachmentProtocol.md5(file)
        // An entry already matching name, size, hash and ref means an earlier upload succeeded, so
        // the file is not sent again.
        var listedAttachment = AttachmentPolicy.matchingUpload(
            AttachmentProtocol.parse(remote),
            item.name,
            file.length(),
            localHash,
            ref
        )
        if (listedAttachment == null) {
            // An entry with the same name, hash and ref that matchingUpload rejected means the
            // metadata is incomplete or duplicated, so uploading again is refused.
            check(
                AttachmentProtocol.parse(remote).none {
                    it.name == item.name && it.md5.equals(localHash, true) && it.ref == ref.orEmpty()
                }
            ) { "NAS 附件元数据不完整或重复，请先核对，未重复上传" }
            check(remote.optString("ver") == note.remoteVersion) { "NAS 笔记版本已变化，请先同步" }
            // An earlier attempt whose outcome was never confirmed blocks a new one until the list
            // is refreshed.
            check(item.state !in setOf("uploading", "uploadUnknown")) {
                "上次附件上传结果待核对，请刷新附件列表，勿重复上传"
            }
            db.attachments().upsert(item.copy(state = "uploading"))
            // Set as soon as the upload call returns, before validation, so a rejected reply still
            // counts as submitted.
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
                throw e
            }
        }
        // The body and title are checked again after the upload and before the version is
        // recorded.
        check(NoteBodyParser.body(remote) == note.html && remote.optString("title") == note.title) {
            "上传后正文发生变化，请同步核对"
        }
        connection()
        db.withTransaction {
            val meta = JSONObject()
                .put("file_id", listedAttachment!!.id)
                .put("ver", remote.getString("ver"))
                .put("md5", localHash)
                .put("ref", listedAttachment!!.ref)
            db.attachments().upsert(item.copy(remoteRef = meta.toString(), state = "ready"))
            val current = checkNotNull(db.notes().get(note.id))
            // The note becomes "clean" only if the local body and title did not change during the
            // upload; otherwise it is "pendingUpload".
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

/**
 * Deletes the transfer and the attachment row for each item given. Local files are left in place.
 */
internal suspend fun NasAttachments.clearCached(items: List<AttachmentEntity>) {
    items.forEach {
        db.transfers().deleteAttachment(it.id)
        db.attachments().delete(it.id)
    }
}

// Throws the given throwable as-is; the declared return type only lets callers write "throw rethrow(t)".
private fun <T : Throwable> rethrow(t: Throwable): RuntimeException = throw (t as T)

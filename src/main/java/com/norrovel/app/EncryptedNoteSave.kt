/*
 * Encrypts a note locally and, when a NAS is in use, replaces the plain remote note with an
 * encrypted copy, then points the local row at the result. draft encrypts the body and writes it
 * only if the stored row still equals the caller's snapshot. upload checks attachments first, then
 * drives EncryptedNoteRemote with four callbacks: backupOriginal makes and checks a transitional
 * copy and then the encrypted copy, and validateBackup checks the encrypted copy's attachments by
 * download and MD5 before deleting the transitional copy and the original. Both methods hold
 * NasOperations.mutex, so they never overlap with each other or with other holders of that lock.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.RemoteAttachmentMetadata
import com.norrovel.shared.SharedNoteListPolicy
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The nas flag decides whether drafts are marked for encrypted upload and whether upload may run
 * at all.
 */
class EncryptedNoteSave(private val context: Context, private val db: NorroVelDatabase, private val nas: Boolean) {
    /**
     * Returns the updated row. Encryption runs before the transaction, so the slow work holds no
     * database transaction.
     */
    suspend fun draft(expected: NoteEntity, title: String, html: String, password: String): NoteEntity = NasOperations.mutex.withLock {
        // A body with the local "NorroVelEncrypted:1:" prefix stays in that format. Any other
        // body goes through the NAS-compatible scheme.
        val payload = if (expected.html.startsWith("NorroVelEncrypted:1:")) LocalEncryption.encrypt(html, password) else EncryptedNoteBody.encrypt(html, password)
        // A cancelled save stops here after encrypting and writes nothing.
        currentCoroutineContext().ensureActive()
        db.withTransaction {
            val current = db.notes().get(expected.id) ?: error("笔记已删除，未保存")
            // The comparison uses equals on the whole row, so any change since the caller read it
            // aborts the save instead of overwriting it.
            if (current != expected) error("笔记已变化，请重新打开；未覆盖原文")
            // Without a NAS the existing syncState is kept, so a local-only save does not queue an
            // upload.
            current.copy(title = title, html = payload, localModified = System.currentTimeMillis(), syncState = if (nas) "encryptedPending" else current.syncState).also { db.notes().upsert(it) }
        }
    }

    suspend fun upload(expected: NoteEntity, password: String, targetParent: String? = null, previousPassword: String? = null): NoteEntity = NasOperations.mutex.withLock {
        // The identity check on db rejects a database instance that is no longer the one
        // NorroVelDatabase.get returns for this context.
        if (!nas || !PrivacyPreferences(context).networkAllowed() || db !== NorroVelDatabase.get(context)) error("请登录对应 NAS 后重试，加密草稿已保留")
        // A row left in uploadUnknown by an earlier interrupted replacement blocks retries until
        // the remote state has been checked.
        if (expected.syncState == "uploadUnknown") error("上次加密副本结果待核对，请先在 NAS 检查，避免重复创建")
        val latestExpected = db.notes().get(expected.id)
        if (latestExpected != expected) error("笔记已变化，未上传")
        val client = LiveConnection.client ?: error("请先登录 NAS")
        val session = LiveConnection.session ?: error("请先登录 NAS")
        val apis = checkNotNull(LiveConnection.apis)
        val api = checkNotNull(apis["SYNO.NoteStation.Note"])
        val job = currentCoroutineContext().job
        val readRepository = NoteStationReadRepository(client, apis, session)
        // Runs before every remote request. It stops on cancellation, on network permission being
        // withdrawn, on a new session object or on a replaced database.
        fun checkCurrent() { job.ensureActive(); if (!PrivacyPreferences(context).networkAllowed() || LiveConnection.session !== session || db !== NorroVelDatabase.get(context)) error("会话已变化，加密草稿已保留") }
        fun snapshot(id: String): Pair<RemoteNote, List<RemoteAttachmentMetadata>> {
            // A single detail request yields both the note and its attachment metadata, so the two
            // always describe the same moment.
            checkCurrent(); val response = NoteBodyParser.unwrap(client.writeNote("get", session, api, mapOf("object_id" to id), NoteStationReadRepository.NOTE_DETAIL_VERSION))
            return readRepository.mapSingle(response) to AttachmentProtocol.parse(response)
        }
        val remoteBeforePreflight = readRepository.note(expected.id)
        // True only for a first encryption where the remote is not flagged unencrypted and is
        // flagged encrypted or has an encrypted body. Example: encrypted null with an encrypted
        // body gives true; encrypted false gives false whatever the body.
        val preflightAlreadyBackedUp = previousPassword == null && remoteBeforePreflight.encrypted != false &&
            (remoteBeforePreflight.encrypted == true || EncryptedNoteBody.isEncrypted(remoteBeforePreflight.html))
        // The uploadUnknown marker survives a crash mid-replacement, which the guard in this
        // method then blocks.
        val inFlight = if (preflightAlreadyBackedUp) expected else expected.copy(syncState = "uploadUnknown")
        if (!preflightAlreadyBackedUp) {
            // 先确认附件都已上传，再把本地笔记标记为结果待核对。
            val remote = NoteBodyParser.unwrap(client.writeNote("get", session, api, mapOf("object_id" to expected.id), NoteStationReadRepository.NOTE_DETAIL_VERSION))
            val localAttachments = db.attachments().forNote(expected.id)
            // The decrypted text is what allLinkedPublished checks for linked attachments.
            val plain = EncryptedNoteBody.decrypt(expected.html, password)
            if (!AttachmentTransferPolicy.allLinkedPublished(plain, localAttachments, AttachmentProtocol.parse(remote), localAttachments.map { it.id })) error("有附件尚未上传确认，请先完成附件保存再加密")
            // The marker is stored only after the attachment check passes. The final transaction
            // compares against this exact row.
            db.notes().upsert(inFlight)
        }
        // Shared between the two callbacks: backupOriginal fills these and validateBackup reads
        // them, so copy must run before replace.
        var sourceAttachments = emptyList<RemoteAttachmentMetadata>()
        var transitionalCopy: RemoteNote? = null
        fun backupOriginal(params: Map<String, Any?>): JSONObject {
            val (source, attachments) = snapshot(expected.id)
            // The remote version must match the version in params. An already encrypted source is
            // accepted only when re-encrypting with previousPassword.
            if (source.version != params["ver"] || (source.encrypted == true && previousPassword == null) || source.recycled) error("NAS 原笔记已变化，原笔记保留")
            if (!AttachmentPolicy.replacementAttachmentsMatch(attachments, attachments)) error("附件校验信息无效或文件过大，原笔记保留")
            if (attachments.isNotEmpty()) {
                val capability = apis["SYNO.NoteStation.Note.Encrypt"]
                // Attachment checks need the token API, and its supported range must include
                // version 1.
                if (capability == null || capability.minVersion > 1 || capability.maxVersion < 1) error("NAS 不支持附件加密核验，原笔记保留")
            }
            sourceAttachments = attachments
            val copyParams = mutableMapOf<String, Any?>("object_id" to source.id, "ver" to checkNotNull(source.version), "parent_id" to checkNotNull(source.parentId), "title" to source.title, "recycle" to false, "commit_msg" to JSONObject().put("device", "Bright Note"))
            // On a first encryption the transitional copy is written with the source's plain
            // content and encryption off.
            if (previousPassword == null) copyParams += mapOf("content" to source.html, "brief" to "", "encrypt" to false)
            val result = client.writeNote("copy", session, api, copyParams, 3)
            NoteStationWriteRepository.validate(result)
            // A blank id or the source's own id counts as an unknown result, not a new copy.
            val copiedId = result.optString("object_id").takeIf { it.isNotBlank() && it != source.id } ?: error("NAS 过渡副本结果待核对，原笔记保留")
            val (afterCopy, copiedAttachments) = snapshot(copiedId)
            if (afterCopy.recycled || afterCopy.encrypted != source.encrypted || afterCopy.title != source.title || afterCopy.html != source.html || afterCopy.parentId != source.parentId || !AttachmentPolicy.replacementAttachmentsMatch(attachments, copiedAttachments)) error("过渡副本核验失败，原笔记保留")
            val (afterRead, rereadAttachments) = snapshot(source.id)
            // Re-reading the source after copying shows it did not change meanwhile; attachments
            // are compared as sets, so order does not matter.
            if (afterRead != source || rereadAttachments.toSet() != attachments.toSet()) error("NAS 原笔记已变化，原笔记保留")
            transitionalCopy = afterCopy
            checkCurrent()
            // The requested copy is applied to the transitional copy, with object_id and ver
            // overriding those in params.
            return client.writeNote("copy", session, api, params + mapOf("object_id" to copiedId, "ver" to checkNotNull(afterCopy.version)), 3)
        }
        fun validateBackup(source: RemoteNote, copied: RemoteNote) {
            val (afterCopy, copiedAttachments) = snapshot(copied.id)
            if (afterCopy != copied || !AttachmentPolicy.replacementAttachmentsMatch(sourceAttachments, copiedAttachments)) error("加密副本附件未完整复制，原笔记保留")
            if (copiedAttachments.isNotEmpty()) {
                checkCurrent()
                for (attachment in copiedAttachments) {
                    checkCurrent(); val tokenApi = checkNotNull(apis["SYNO.NoteStation.Note.Encrypt"])
                    // A fresh token is requested for each attachment before its download.
                    val tokenResponse = client.writeNote("create", session, tokenApi, mapOf("object_id" to copied.id, "password" to password, "duration" to 120), 1)
                    val token = tokenResponse.getString("token"); check(token.isNotBlank())
                    // The download is hashed as it streams, so the attachment is never held in
                    // memory or written to disk.
                    val md5 = MessageDigest.getInstance("MD5"); var bytes = 0L
                    client.downloadStream(session, api, mapOf(
                        "object_id" to copied.id,
                        "ver" to checkNotNull(afterCopy.version),
                        "file_id" to attachment.id,
                        "format" to "raw",
                        "mode" to "download",
                        "token" to token,
                    ), object : OutputStream() {
                        override fun write(one: Int) { write(byteArrayOf(one.toByte()), 0, 1) }
                        override fun write(buffer: ByteArray, offset: Int, length: Int) {
                            bytes += length
                            // Stops the stream as soon as it grows past the declared size.
                            check(bytes <= attachment.size)
                            md5.update(buffer, offset, length)
                        }
                    }) { checkCurrent() }
                    // Each digest byte becomes two lowercase hex digits, 0x0A giving "0a". Both
                    // length and hash must match the metadata.
                    if (bytes != attachment.size || !md5.digest().joinToString("") { "%02x".format(it) }.equals(attachment.md5, ignoreCase = true)) error("加密副本附件下载校验失败，原笔记保留")
                }
            }
            // Both notes are re-read after the downloads, so a change during the long check aborts
            // before anything is deleted.
            val (originalAfterAttachments, originalAfterAttachmentMetadata) = snapshot(source.id)
            if (originalAfterAttachments != source || originalAfterAttachmentMetadata.toSet() != sourceAttachments.toSet()) error("核验期间 NAS 笔记发生变化，原笔记保留")
            val (copiedAfterAttachments, copiedAfterAttachmentMetadata) = snapshot(copied.id)
            if (copiedAfterAttachments != afterCopy || copiedAfterAttachmentMetadata.toSet() != copiedAttachments.toSet()) error("核验期间 NAS 笔记发生变化，原笔记保留")
            // 过渡副本须已在回收站且内容未变，才彻底删除。
            val currentCopy = checkNotNull(transitionalCopy)
            // The encrypted copy must be a different note from the transitional copy about to be
            // deleted.
            if (copied.id == currentCopy.id) error("加密副本 ID 异常，原笔记保留")
            checkCurrent(); val copiedResponse = NoteBodyParser.unwrap(client.writeNote("get", session, api, mapOf("object_id" to currentCopy.id), NoteStationReadRepository.NOTE_DETAIL_VERSION))
            val copiedCurrent = readRepository.mapSingle(copiedResponse)
            // The transitional copy must already be recycled and still match what backupOriginal
            // recorded, body included.
            if (!copiedCurrent.recycled || copiedCurrent.title != currentCopy.title
                || copiedCurrent.owner != currentCopy.owner || copiedCurrent.created != currentCopy.created
                || copiedCurrent.encrypted != currentCopy.encrypted || NoteBodyParser.body(copiedResponse) != currentCopy.html) error("过渡副本已变化，原笔记保留")
            // recycle false deletes permanently rather than moving to the recycle bin.
            checkCurrent(); NoteStationWriteRepository.validate(client.writeNote("delete", session, api, mapOf("object_id" to currentCopy.id, "recycle" to false)))
            val (originalAfterDelete, originalAfterDeleteMetadata) = snapshot(source.id)
            if (originalAfterDelete != source || originalAfterDeleteMetadata.toSet() != sourceAttachments.toSet()) error("清理期间 NAS 笔记发生变化，原笔记保留")
            val (copiedAfterDelete, copiedAfterDeleteMetadata) = snapshot(copied.id)
            if (copiedAfterDelete != afterCopy || copiedAfterDeleteMetadata.toSet() != copiedAttachments.toSet()) error("清理期间 NAS 笔记发生变化，原笔记保留")
            // The original is deleted only after both notes are re-checked after the transitional
            // copy's removal.
            checkCurrent(); NoteStationWriteRepository.validate(client.writeNote("delete", session, api, mapOf("object_id" to source.id, "recycle" to false)))
            // If the original still appears in the full listing, the result is reported as unknown
            // so no second copy gets created.
            checkCurrent(); if (readRepository.allNotes().any { it.id == source.id }) error("加密副本已核验，原笔记删除结果待核对，勿重复创建")
        }
        val saved = try {
            EncryptedNoteRemote(
                read = { id -> checkCurrent(); readRepository.note(id) },
                write = { params -> checkCurrent(); client.writeNote("set", session, api, params, 1) },
                copy = ::backupOriginal,
                replace = ::validateBackup,
            ).save(expected, password, targetParent, previousPassword)
        } catch (cause: Exception) {
            // Cancellation passes through unwrapped.
            if (cause is CancellationException) throw cause
            // After the marker was stored, any failure is wrapped with a message telling the user
            // to check all three notes. The local row stays uploadUnknown.
            if (!preflightAlreadyBackedUp) {
                throw IllegalStateException(
                    "加密替换未完成，请同步核对原笔记、过渡副本和加密副本，勿重复创建。",
                    cause,
                )
            }
            throw cause
        }
        currentCoroutineContext().ensureActive()
        // The session is re-checked after the remote work and before any local write.
        if (!PrivacyPreferences(context).networkAllowed() || LiveConnection.session !== session || db !== NorroVelDatabase.get(context)) error("会话已变化，请重新登录核对保存结果")
        // Old file paths are gathered before the rows are deleted. The files are removed only
        // after the transaction commits.
        val oldFiles = if (saved.id != expected.id) db.attachments().forNote(expected.id).mapNotNull(AttachmentEntity::localRelativePath) else emptyList()
        val updated = db.withTransaction {
            val current = db.notes().get(expected.id)
            // Local edits made during the upload abort the update rather than being overwritten.
            if (current != inFlight) error("本机已有新修改，请同步核对")
            expected.copy(
                id = saved.id,
                parentId = saved.parentId,
                title = saved.title,
                html = saved.html,
                remoteModified = saved.modified,
                syncState = "clean",
                remoteVersion = saved.version,
                permission = saved.permission,
                owner = saved.owner,
                createdAt = saved.created?.let(SharedNoteListPolicy::timestamp) ?: expected.createdAt,
            ).also { note ->
                db.notes().upsert(note)
                // When the encrypted note has a new id, transfers, attachment rows and the old row
                // are removed. The preference moves to the new id.
                if (saved.id != expected.id) {
                    db.attachments().forNote(expected.id).forEach { db.transfers().deleteAttachment(it.id) }
                    db.attachments().deleteForNote(expected.id)
                    db.metadata().preference(expected.id)?.let { db.metadata().savePreference(it.copy(noteId = saved.id)) }
                    db.metadata().deletePreference(expected.id)
                    db.notes().delete(expected.id)
                }
            }
        }
        // Runs after commit, and deleteIfUnreferenced keeps any file still referenced.
        oldFiles.forEach { AttachmentFiles.deleteIfUnreferenced(context, it) }
        updated
    }
}

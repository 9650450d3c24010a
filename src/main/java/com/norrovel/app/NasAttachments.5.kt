package com.norrovel.app

import kotlinx.coroutines.sync.withLock

// refresh and allLinkedPublished both run under the shared NAS mutex.
class NasAttachments(private val db: NorroVelDatabase) {
    suspend fun refresh(id: String) = NasOperations.mutex.withLock {
        val local = checkNotNull(db.notes().get(id))
        if (EncryptedNoteBody.isEncrypted(local.html)) throw IllegalStateException("请解锁笔记后打开加密附件")
        // Drafts have no server copy, so they return before any NAS request, but still after the
        // encrypted-body check.
        if (id.startsWith("nas-draft-")) return@withLock
        val detail = detail(id)
        // A response for another object, or one still flagged encrypted, is rejected before merge
        // can write it locally.
        if (detail.optString("object_id") != id || detail.optBoolean("encrypt")) throw IllegalStateException("无法读取附件")
        merge(id, detail)
    }

    suspend fun allLinkedPublished(note: NoteEntity, requiredIds: List<String> = emptyList()): Boolean = NasOperations.mutex.withLock {
        val detail = detail(note.id)
        // If the server body or title differs from the local note, this throws rather than judging
        // attachments against stale content.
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
}

/*
 * Under the shared NAS operation lock, rereads the note and checks it is still locally encrypted
 * before handing the file to EncryptedAttachmentImport.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.sync.withLock

/** Imports attachments into a locally encrypted note. */
internal class LocalEncryptedAttachments(
    private val context: Context,
    private val db: NorroVelDatabase,
    private val note: NoteEntity,
    private val password: String,
) {
    suspend fun importFile(uri: Uri): AttachmentEntity = NasOperations.mutex.withLock {
        // The stored row is reread, not the captured note, because it may have been deleted or
        // re-saved since this object was built.
        val current = db.notes().get(note.id)
            ?: throw IllegalStateException("笔记已删除，无法保存附件")
        check(current.html.startsWith(LocalEncryption.PREFIX)) { "当前笔记不是本地加密笔记" }
        EncryptedAttachmentImport.save(context, db, note.id, password, uri, "encryptedLocal")
    }
}

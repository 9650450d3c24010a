package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.sync.withLock

/** Password changes of an encrypted note, on the NAS or on the phone. */
internal class EncryptedNoteOperations(
    private val context: Context,
    private val db: NorroVelDatabase,
    private val nas: Boolean,
) {
    /**
     * Saves the body under the new password as an encrypted draft, then lets the NAS make the
     * new-password copy in place of the old note (the returned note may carry a new id).
     */
    suspend fun changeNasPassword(note: NoteEntity, old: String, new: String): NoteEntity {
        // The length rule is checked before the body is decrypted or a draft is made, so a
        // password outside 4–10 characters leaves the note untouched.
        require(new.length in 4..10) { "笔记密码需为 4–10 位" }
        val save = EncryptedNoteSave(context, db, nas)
        // The body is decrypted with the old password, and the draft is then written under the new
        // one. The upload also gets the old password as previousPassword.
        val draft = save.draft(note, note.title, EncryptedNoteBody.decrypt(note.html, old), new)
        return save.upload(draft, new, previousPassword = old)
    }

    /**
     * Re-encrypts the body and every encrypted attachment file of a phone note under the new
     * password; rows and body change together, and the old files go only after the commit.
     */
    suspend fun changeLocalPassword(note: NoteEntity, old: String, new: String): NoteEntity = NasOperations.mutex.withLock {
        require(new.length in 4..10) { "笔记密码需为 4–10 位" }
        // Only bodies in the LocalEncryption format are handled here. Any other body throws before
        // a single attachment file is written.
        check(note.html.startsWith(LocalEncryption.PREFIX)) { "当前笔记不是本地加密笔记" }
        val plain = LocalEncryption.decrypt(note.html, old)
        val written = mutableListOf<File>()
        try {
            // Attachments without a local path are skipped, so they are neither re-encrypted nor
            // re-pointed.
            val rewritten = db.attachments().forNote(note.id).mapNotNull { item ->
                val source = item.localRelativePath?.let { EncryptedAttachments.cachedFile(context, it) } ?: return@mapNotNull null
                // Each target goes into the source's directory and joins written at once. If a
                // later step throws, finally removes it.
                val target = File.createTempFile("encrypted-", ".bnef", source.parentFile).also(written::add)
                EncryptedAttachmentFile.write(target, new) { EncryptedAttachmentFile.read(source, old, it) }
                item to item.copy(localRelativePath = target.name)
            }
            val updated = db.withTransaction {
                // The whole row is compared, not just the id. Any change since the caller read it
                // aborts before an upsert, and finally then deletes the new files.
                if (db.notes().get(note.id) != note) error("笔记已变化，请重新打开；未覆盖原文")
                note.copy(html = LocalEncryption.encrypt(plain, new), localModified = System.currentTimeMillis()).also { updated ->
                    db.notes().upsert(updated)
                    rewritten.forEach { db.attachments().upsert(it.second) }
                }
            }
            // After the commit the rows point at the new files, so they must leave written before
            // finally deletes what is left in it.
            written.clear()
            // The old path is passed to deleteIfUnreferenced, so the file is deleted only when no
            // row still references it.
            rewritten.forEach { AttachmentFiles.deleteIfUnreferenced(context, it.first.localRelativePath) }
            updated
        } finally {
            // Files of a failed run are removed, so no copy under the new password is left behind.
            written.forEach(File::delete)
        }
    }
}

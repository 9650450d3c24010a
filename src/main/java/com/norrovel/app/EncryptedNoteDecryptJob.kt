package com.norrovel.app

/**
 * Decrypts an uploaded encrypted-note payload.
 */
internal class EncryptedNoteDecryptJob(
    private val uploaded: NoteEntity,
    private val secret: String,
) {
    /**
     * Returns the decrypted HTML stored in the uploaded encrypted note.
     */
    suspend fun run(): String = EncryptedNoteBody.decrypt(uploaded.html, secret)
}

/*
 * Uploads the stored note with the secret; an empty state throws `IllegalStateException`.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableState

internal suspend fun uploadedNote(
    saver: EncryptedNoteSave,
    secret: String,
    stored: MutableState<NoteEntity?>,
): NoteEntity = saver.upload(checkNotNull(stored.value), secret)

/*
 * Reconciles an unlocked note with the database; it shares epoch and the other state holders with
 * unlockEncryptedNote.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 已解锁时重新读取库中的笔记：加密 html 未变则只刷新快照；
// 若 html 已被改写，则清除明文和密码，要求用户重新解锁。
internal suspend fun syncStoredNote(
    db: NorroVelDatabase,
    activeId: String,
    plaintext: MutableState<String?>,
    dbEnvelopeSnapshot: MutableState<NoteEntity?>,
    epoch: MutableIntState,
    persistedHtml: MutableState<String?>,
    unlockedKeyPassword: MutableState<String>,
) {
    val latest = withContext(Dispatchers.IO) { fetchNote(db, activeId) }
    // A locked note (null plaintext) or a missing row leaves every state holder untouched.
    if (plaintext.value != null && latest != null) {
        if (latest.html == dbEnvelopeSnapshot.value?.html) {
            dbEnvelopeSnapshot.value = latest
        } else {
            // Incrementing epoch makes any unlock still in flight drop both its result and its
            // error.
            epoch.intValue++
            plaintext.value = null
            persistedHtml.value = null
            unlockedKeyPassword.value = ""
        }
    }
}

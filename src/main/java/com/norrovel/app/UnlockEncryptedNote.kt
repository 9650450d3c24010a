/*
 * Runs one unlock attempt whose attempt number must still equal epoch: it reads the newest row,
 * decrypts off the UI thread, and then publishes the snapshot, password, plaintext and persisted
 * title and html only if epoch is unchanged; unlockBusy is reset in every outcome.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.norrovel.shared.RichNoteDocument

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockEncryptedNote(
    attempt: Int,
    input: String,
    note: RichNoteDocument,
    db: NorroVelDatabase?,
    activeId: String,
    epoch: MutableIntState,
    dbEnvelopeSnapshot: MutableState<NoteEntity?>,
    unlockedKeyPassword: MutableState<String>,
    plaintext: MutableState<String?>,
    persistedTitle: MutableState<String?>,
    persistedHtml: MutableState<String?>,
    unlockError: MutableState<String?>,
    unlockBusy: MutableState<Boolean>,
) {
    try {
        // 读库放在 IO，解密放在 Default，避免阻塞 UI 线程
        val latest = withContext(Dispatchers.IO) { fetchLatestNote(db, activeId) }
        val decoded = withContext(Dispatchers.Default) { decodeNoteBody(latest, note, input) }
        if (attempt != epoch.intValue) return // 本次解锁尝试已过期
        // The snapshot keeps the row whose html was decrypted, so syncStoredNote can detect later
        // rewrites by comparing html.
        dbEnvelopeSnapshot.value = latest
        unlockedKeyPassword.value = input
        plaintext.value = decoded
        persistedTitle.value = latest?.title ?: note.title
        persistedHtml.value = decoded
    } catch (cancel: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an unlock error.
        throw cancel
    } catch (e: Exception) {
        // 不区分"错密码"和"格式不兼容"，统一提示用户无法解锁
        if (attempt == epoch.intValue) {
            unlockError.value = "无法解锁：密码不正确，或笔记加密格式尚不兼容。"
        }
    } finally {
        unlockBusy.value = false
    }
}

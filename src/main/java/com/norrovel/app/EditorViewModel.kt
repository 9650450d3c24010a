/*
 * Writes editor content to the local notes table. saveNow suspends and can be awaited. save runs
 * it in the view model's scope and reports failure through the error flow.
 */
package com.norrovel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class EditorViewModel(app: Application, private val db: NorroVelDatabase = NorroVelDatabase.get(app)) : AndroidViewModel(app) {
    val error = MutableStateFlow<String?>(null)
    /**
     * Reads the existing row and writes the prepared note in one Room transaction. A null from
     * LocalNoteSave.prepare skips the write. remoteModified is passed as both remoteModified and
     * baseModified.
     */
    suspend fun saveNow(id: String, parentId: String?, title: String, html: String, remoteModified: Long?, baseVersion: String? = null) = db.withTransaction {
        val saved = LocalNoteSave.prepare(
            existing = db.notes().get(id),
            id = id,
            parentId = parentId,
            title = title,
            html = html,
            remoteModified = remoteModified,
            now = System.currentTimeMillis(),
            baseVersion = baseVersion,
            baseModified = remoteModified,
        ) ?: return@withTransaction
        db.notes().upsert(saved)
    }.also { error.value = null }
    /**
     * Returns the Job so callers can join or cancel the save.
     */
    fun save(id: String, parentId: String?, title: String, html: String, remoteModified: Long?, baseVersion: String? = null): Job = viewModelScope.launch {
        // Cancellation is rethrown so it is not reported as a failed save. Other exceptions set a
        // user-facing message that holds the exception's message, or a fixed hint when that is
        // null or blank.
        try { saveNow(id, parentId, title, html, remoteModified, baseVersion) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = "本地保存失败：${e.message?.takeIf(String::isNotBlank) ?: "请检查存储空间后重试"}；本地草稿已保留" }
    }
}

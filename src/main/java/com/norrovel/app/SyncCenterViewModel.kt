/*
 * Runs one sync against the NAS connection held in LiveConnection and publishes its progress and
 * outcome through a StateFlow. A run first checks that networking is allowed and a connection
 * exists. It then pulls remote data on the IO dispatcher, uploads local notes that are pending,
 * and drains the attachment queue. A successful run stores its timestamp and cursor in scoped
 * preferences, and a failed run reports the last phase it reached.
 */
package com.norrovel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrovel.shared.RemoteSyncPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SyncCenterViewModel(app: Application) : AndroidViewModel(app) {
    internal val db = NorroVelDatabase.get(app)
    private val history = app.getSharedPreferences("sync-${NorroVelDatabase.scope(app)}", 0)
    /**
     * A stored value of 0 or below, including a missing key, becomes a null lastSuccess.
     */
    private val _state = MutableStateFlow(SyncCenterState(lastSuccess = history.getLong("success", 0L).takeIf { it > 0 }))
    val state: StateFlow<SyncCenterState> = _state

    fun sync() {
        if (!PrivacyPreferences(getApplication()).networkAllowed()) { _state.value = SyncCenterState(message = "NAS 联网授权已关闭"); return }
        if (_state.value.running) return
        // The client, APIs and session are read once, so the whole run uses one connection, and
        // checkCurrent compares against this exact session.
        var client = LiveConnection.client
        var apis = LiveConnection.apis
        val session = LiveConnection.session
        if (client == null || apis == null || session == null) { _state.value = SyncCenterState(message = "尚未连接群晖"); return }
        // copy keeps the lastSuccess and counts from the previous state while the run is in
        // progress.
        _state.value = _state.value.copy(running = true, connected = true, message = "正在同步…")
        viewModelScope.launch {
            var unreadable = 0
            // Notes whose NAS content could not be read; their local changes are not uploaded.
            val unreadableIds = LinkedHashSet<String>()
            // The pull callback updates this value, so the failure message names the last phase
            // that started.
            var phase = "Connection.Check"
            try {
                // The third value unpacks as a flag for a full check, an optional cursor and a
                // count of changes, judging by how it is used below.
                val (pulled, changed, stats) = withContext(Dispatchers.IO) {
                    pull(client, apis, session, db, unreadableIds, onPhase = { phase = it }, onUnreadable = { unreadable++ })
                }
                withContext(Dispatchers.IO) {
                    // Notes are skipped when their NAS copy was unreadable, when they are device
                    // drafts, or when their body is encrypted.
                    val pendingNotes = db.notes().all().filter { it.id !in unreadableIds && it.syncState == "pendingUpload" && !NotebookSpaces.isDeviceDraft(it) && !EncryptedNoteBody.isEncrypted(it.html) }
                    for (note in pendingNotes) NoteMutationRepository(getApplication(), db).upload(note.id)
                }
                phase = "Attachment.Queue"
                withContext(Dispatchers.IO) {
                    // The job is captured here so the local function can check whether it is still
                    // active.
                    val job = coroutineContext.job
                    // Stops the queue once this run is cancelled or the connection is no longer usable.
                    fun checkCurrent() {
                        job.ensureActive()
                        // An identity check, so a reconnect that replaces the session stops the
                        // queue even if a session still exists.
                        if (!PrivacyPreferences(getApplication()).networkAllowed() || LiveConnection.session !== session) {
                            // Thrown as cancellation so the outer catch rethrows it and the run
                            // ends with no error message.
                            throw CancellationException()
                        }
                    }
                    attachmentQueue(session, ::checkCurrent)
                }
                val finishedAt = System.currentTimeMillis()
                // The inner apply is Kotlin's scope function on the editor, and the outer apply()
                // writes the changes asynchronously. A run that returns no cursor removes the
                // stored cursor.
                history.edit().putLong("success", finishedAt).apply { stats.second?.let { putLong("note-cursor", it) } ?: remove("note-cursor"); if (stats.first) putLong("note-full", finishedAt) }.apply()
                // The unreadable count takes priority, then the full-check flag, and otherwise the
                // incremental message is used.
                val message = if (unreadable > 0) "已同步 $changed 条；另有 $unreadable 条 NAS 内容暂不可读取（1033），本机缓存和草稿已保留" else if (stats.first) "全量核对完成：共 $changed 条笔记" else "增量同步完成：检查 ${stats.third} 条变更，共 $changed 条笔记"
                _state.value = SyncCenterState(running = false, connected = true, notebookCount = pulled, noteCount = changed, message = message, lastSuccess = finishedAt)
            } catch (cause: CancellationException) {
                // Rethrown so viewModelScope cancellation is not reported as a sync failure by the
                // generic handler below; the run still ends, so the next sync can start.
                _state.value = SyncCenterState(lastSuccess = _state.value.lastSuccess)
                throw cause
            } catch (cause: Exception) {
                val summary = when {
                    cause is NoteBodyFormatException -> "NAS 正文格式尚不支持"
                    // The elvis branch runs when safeCode is null or setupFailure returns null. A
                    // null code therefore ends as error code 0.
                    cause is DsmApiException -> cause.safeCode?.let { RemoteSyncPolicy.setupFailure(it) } ?: if (cause.safeCode == 105) "当前账号没有 Note Station 操作权限（105），请由管理员检查应用权限" else if (cause.safeCode in setOf(106,107,119)) "会话已过期，请到设置中重新登录" else "DSM 返回错误码 ${cause.safeCode ?: 0}"
                    else -> connectionFailureMessage(cause)
                }
                // lastSuccess is carried over, so a failed run does not erase the previous success
                // time.
                _state.value = SyncCenterState(connected = true, message = "同步未完成（$phase）：$summary", lastSuccess = _state.value.lastSuccess)
            }
        }
    }
}

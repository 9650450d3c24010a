package com.norrovel.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import com.norrovel.shared.QuickConnectException
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The periodic background sync (job [BackgroundSync.ID]): reconnects the saved route as the
 * attachment job does, runs the same pull as the Sync screen, and leaves its outcome in
 * sync-options/background-status.
 */
class BackgroundSyncService : JobService() {
    private var work: Job? = null

    private fun status(text: String) {
        getSharedPreferences("sync-options", Context.MODE_PRIVATE).edit().putString("background-status", text).apply()
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false tells the system the job is already done when network use is not allowed
        // or background sync is off.
        if (!PrivacyPreferences(this).networkAllowed() ||
            !getSharedPreferences("sync-options", Context.MODE_PRIVATE).getBoolean("background", false)
        ) return false
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Captured so that checkCurrent can test this job's own cancellation from inside
            // nested calls.
            val runningJob = coroutineContext.job
            var reschedule = false
            try {
                val vault = SessionVault(this@BackgroundSyncService)
                val savedConnection = vault.loadConnection() ?: return@launch status("未登录 NAS，后台同步未运行")
                val connection = JSONObject(savedConnection)
                val session = LiveSession(connection.getString("sid"), connection.optString("token").takeIf(String::isNotBlank))
                // Only the account whose database is open is synced, and never under another live login.
                check(connection.getString("scope") == NorroVelDatabase.scope(this@BackgroundSyncService) &&
                    LiveConnection.session.let { it == null || it.sid == session.sid }) { "账号已变化，请重新登录" }

                // Fails once the job is stopped, network use is turned off, or the saved
                // connection changed during the run.
                fun checkCurrent() {
                    runningJob.ensureActive()
                    check(
                        PrivacyPreferences(this@BackgroundSyncService).networkAllowed() &&
                            vault.loadConnection() == savedConnection
                    ) { "会话已变化" }
                }

                if (LiveConnection.session == null) {
                    // With no live connection, the saved route is recovered the way the attachment
                    // job does it and becomes the live one the pull works with.
                    recoverSavedRoute(connection, ::checkCurrent, save = vault::saveConnection) { (client, apis) ->
                        LiveConnection.client = client
                        LiveConnection.apis = apis
                        LiveConnection.session = session
                    }
                }
                val model = SyncCenterViewModel(application)
                val (_, notes, _) = model.pull(
                    checkNotNull(LiveConnection.client), checkNotNull(LiveConnection.apis), checkNotNull(LiveConnection.session),
                    model.db, LinkedHashSet(), onPhase = {}, onUnreadable = {},
                )
                status("后台同步完成：共 $notes 条笔记（${DateFormat.getDateTimeInstance().format(Date())}）")
            } catch (cause: CancellationException) {
                // Cancellation writes no status; finally still reports the job finished, with no
                // reschedule.
                throw cause
            } catch (cause: Exception) {
                // Network failures other than TLS errors, and QuickConnect failures, are retried later.
                reschedule = (cause is IOException && cause !is SSLException) || cause is QuickConnectException
                status("后台同步未完成：${connectionFailureMessage(cause)}")
            } finally {
                // Completion is always reported, even after cancellation, and reschedule stays
                // false unless a retryable failure set it.
                jobFinished(params, reschedule)
            }
        }
        // True because the work goes on in the coroutine, and jobFinished ends the job.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        // Asks the system to reschedule a job that it stopped.
        return true
    }
}

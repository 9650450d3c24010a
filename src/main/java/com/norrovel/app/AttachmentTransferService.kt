package com.norrovel.app

import android.app.job.JobParameters
import android.app.job.JobService
import com.norrovel.shared.QuickConnectException
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Drains the attachment transfer queue in the background, holding the NAS mutex while the saved
 * route is reconnected.
 */
class AttachmentTransferService : JobService() {
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false reports the job as already done, with no retry.
        if (!PrivacyPreferences(this).networkAllowed()) return false
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val runningJob = coroutineContext.job
            var reschedule = false
            try {
                val vault = SessionVault(this@AttachmentTransferService)
                var savedConnection: String = vault.loadConnection() ?: return@launch
                val connection = JSONObject(savedConnection)
                val database = NorroVelDatabase.forScope(this@AttachmentTransferService, connection.getString("scope"))
                // Only queued or running transfers justify connecting to the NAS at all.
                val hasPending = database.transfers().all().any { it.state in setOf("queued", "running") }
                if (!hasPending) return@launch

                // Aborts when the job was cancelled, network use is no longer allowed or the stored session changed.
                fun checkCurrent() {
                    runningJob.ensureActive()
                    check(
                        PrivacyPreferences(this@AttachmentTransferService).networkAllowed() &&
                            vault.loadConnection() == savedConnection
                    ) { "会话已变化" }
                }

                val (client, api) = recoverSavedRoute(connection, ::checkCurrent, save = {
                    // The comparison string is updated along with the vault, otherwise every
                    // later checkCurrent call would fail against the newly saved connection.
                    savedConnection = it
                    vault.saveConnection(it)
                })
                val token = connection.optString("token").takeIf(String::isNotBlank)
                val liveSession = LiveSession(connection.getString("sid"), token)
                val attachments = NasAttachments(
                    context = this@AttachmentTransferService,
                    db = database,
                    suppliedConnection = {
                        Triple(
                            client,
                            liveSession,
                            checkNotNull(api["SYNO.NoteStation.Note"]),
                        )
                    },
                    checkCurrent = ::checkCurrent,
                )
                // The drain result decides whether the job is retried later.
                reschedule = AttachmentTransferQueue.drain(
                    database = database,
                    ensureCurrent = ::checkCurrent,
                    process = { transfer, operation ->
                        when (operation) {
                            "upload" -> attachments.upload(transfer)
                            else -> attachments.download(transfer)
                        }
                    },
                )
            } catch (throwable: CancellationException) {
                // Cancellation must propagate instead of reaching the generic handler below, which
                // would otherwise classify it and reschedule the job.
                throw throwable
            } catch (throwable: Exception) {
                // Network failures other than TLS errors, and QuickConnect failures, are retried later.
                reschedule = (throwable is IOException && throwable !is SSLException) ||
                    throwable is QuickConnectException
            } finally {
                // Runs on every outcome, including cancellation, so the system always learns the
                // job ended; reschedule stays false unless the drain or the error classification
                // set it.
                jobFinished(params, reschedule)
            }
        }
        // True tells the system work continues on the coroutine and jobFinished will be called
        // later.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        // Asks the system to retry after it stops the job early.
        return true
    }
}

/**
 * Reconnects a saved connection for a background job. The mutex serializes NAS access with other
 * operations while the saved route is probed and possibly rewritten, so none of them sees a
 * half-updated base; [adopt] runs under the same lock.
 */
internal suspend fun recoverSavedRoute(
    connection: JSONObject,
    checkCurrent: () -> Unit,
    save: (String) -> Unit,
    adopt: (Pair<DsmClient, Map<String, DiscoveredApi>>) -> Unit = {},
): Pair<DsmClient, Map<String, DiscoveredApi>> = NasOperations.mutex.withLock {
    val discovered = SavedRouteRecovery.connect(
        config = connection,
        checkCurrent = checkCurrent,
        probe = { base, account, session ->
            val discoveryClient = DsmClient(base, account)
            val discovered = discoveryClient.discover()
            NoteStationReadRepository(discoveryClient, discovered, session).notebooks()
            discoveryClient to discovered
        },
        resolve = { id ->
            QuickConnectResolver().resolve(id) { candidate ->
                checkCurrent()
                // A candidate counts only if it exposes the note API the background jobs need.
                val candidateClient = DsmClient(candidate, connection.optString("account"))
                candidateClient.discover()["SYNO.NoteStation.Note"] != null
            }
        },
    )
    // Checked again after recovery so a route found for a session that changed
    // meanwhile is never written back to the vault.
    checkCurrent()
    if (discovered.base != connection.getString("base")) {
        connection.put("base", discovered.base)
        save(connection.toString())
    }
    discovered.value.also(adopt)
}

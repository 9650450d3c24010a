/*
 * Registers or cancels one periodic sync job under a fixed identifier, based on the privacy and
 * sync preferences; the job survives reboots.
 */
package com.norrovel.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

internal object BackgroundSync {
    const val ID = 7102 // Job identifier.

    fun schedule(context: Context) {
        val preferences = context.getSharedPreferences("sync-options",
            Context.MODE_PRIVATE)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!PrivacyPreferences(context).networkAllowed() ||
            !preferences.getBoolean("background", false)) {
            // Any earlier job under ID is removed when network use is disallowed or the
            // "background" option is off, which is its default.
            scheduler.cancel(ID)
            return
        }
        val wifiOnly = preferences.getBoolean("wifi", true)
        val job = JobInfo.Builder(ID, ComponentName(context,
            BackgroundSyncService::class.java))
            .setRequiredNetworkType(
                if (wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
            )
            .setPeriodic(15 * 60_000L)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setPersisted(true)
            .build()
        // Scheduling under an existing ID replaces that job, so repeated calls do not stack jobs.
        scheduler.schedule(job)
    }
}

/*
 * Schedules or cancels the persisted background job that runs AttachmentTransferService. If
 * privacy settings forbid network use or no connection is saved, the job is cancelled. Otherwise
 * the job is scheduled, with the Wi-Fi preference choosing the required network type.
 */
package com.norrovel.app

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object AttachmentTransferJob {
    const val ID = 7103

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!PrivacyPreferences(context).networkAllowed() || SessionVault(context).loadConnection() == null) {
            scheduler.cancel(ID)
            return
        }

        // The preference defaults to true, so an unmetered network is required unless the user
        // turns this option off.
        val wifiOnly = context.getSharedPreferences("sync-options", Context.MODE_PRIVATE)
            .getBoolean("wifi", true)
        // Scheduling under the fixed ID replaces any pending job with that ID. Retries back off
        // exponentially from 30 seconds, and the job runs no sooner than one second after
        // scheduling.
        val job = JobInfo.Builder(
            ID,
            ComponentName(context, AttachmentTransferService::class.java)
        ).setRequiredNetworkType(
            if (wifiOnly) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
        ).setMinimumLatency(1_000)
            .setBackoffCriteria(
                30_000,
                JobInfo.BACKOFF_POLICY_EXPONENTIAL
            ).setPersisted(true)
            .build()
        scheduler.schedule(job)
    }
}

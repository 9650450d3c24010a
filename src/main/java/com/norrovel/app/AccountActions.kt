/*
 * Ends the local session by cancelling two scheduled jobs and wiping live and stored session
 * state, then tries a server logout with the values captured beforehand.
 */
package com.norrovel.app

import android.app.job.JobScheduler
import android.content.Context

object AccountActions {
    fun localLogout(context: Context) {
        // Cancel the scheduled sync jobs
        context.getSystemService(JobScheduler::class.java).cancel(BackgroundSync.ID)
        context.getSystemService(JobScheduler::class.java).cancel(AttachmentTransferJob.ID)
        // Read before clear(), so the logout below still has these values after local state is
        // gone.
        val client = LiveConnection.client
        val session = LiveConnection.session
        val authApi = LiveConnection.apis?.get("SYNO.API.Auth")
        LiveConnection.clear()
        SessionVault(context).clear()
        if (PrivacyPreferences(context).networkAllowed() && client != null && session != null && authApi != null) {
            // Any logout failure is ignored, since local state is already cleared.
            runCatching { client.logout(session, authApi) }
        }
    }
}

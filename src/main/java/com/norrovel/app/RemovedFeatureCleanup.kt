/*
 * Cancels job and notification 7101, then deletes the tasks channel and two preference files, all
 * through the given Context.
 */
package com.norrovel.app

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context

object RemovedFeatureCleanup {
    fun run(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(7101)
        // Inside apply, cancel and deleteNotificationChannel are both called on the
        // NotificationManager.
        context.getSystemService(NotificationManager::class.java).apply {
            cancel(7101)
            deleteNotificationChannel("tasks")
        }
        context.deleteSharedPreferences("task-reminders")
        context.deleteSharedPreferences("app-protection")
    }
}

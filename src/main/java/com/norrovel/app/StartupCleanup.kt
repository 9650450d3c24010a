package com.norrovel.app

import android.content.Context

/**
 * When clearing encrypted attachments on exit is enabled, clears the encrypted
 * attachments of every note found in each NorroVel database on the device.
 */
internal suspend fun startupCleanup(context: Context) {
    // The flag defaults to false, so an unset preference skips all clearing.
    if (!context
            .getSharedPreferences("attachment-cache", Context.MODE_PRIVATE)
            .getBoolean("clear-encrypted-on-exit", false)
    ) {
        return
    }
    context.databaseList()
        .filter { it.startsWith("norrovel") && it.endsWith(".db") }
        .forEach { fileName ->
            try {
                val database = NorroVelDatabase.named(context, fileName)
                // Only encryptedReady attachments count, and distinct clears each note once even
                // when it has several.
                database.attachments().all()
                    .filter { it.state == "encryptedReady" }
                    .map { it.noteId }
                    .distinct()
                    .forEach { noteId -> EncryptedAttachments.clear(context, database, noteId) }
            } catch (_: Throwable) {
                // A failure in one database does not stop the others.
            }
        }
}

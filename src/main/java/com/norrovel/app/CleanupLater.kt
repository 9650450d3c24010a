package com.norrovel.app

import android.content.Context

/**
 * Errors from clearing never reach the caller.
 */
private suspend fun cleanupLater(context: Context, database: NorroVelDatabase, id: String) {
    // Every outcome is discarded, including any Throwable from clearing.
    try {
        // Catching Throwable also absorbs coroutine cancellation raised inside clear.
        EncryptedAttachments.clear(context, database, id)
    } catch (_: Throwable) {
    }
}

/*
 * Runs the local logout while holding the shared NAS operations mutex.
 */
package com.norrovel.app

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun logoutLocked(context: Context) {
    NasOperations.mutex.withLock {
        AccountActions.localLogout(context)
    }
}

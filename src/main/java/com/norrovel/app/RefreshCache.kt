/*
 * Runs one cache action under the shared NAS mutex and returns the usage measured afterwards
 * together with the amount cleared.
 */
package com.norrovel.app

import android.content.Context

import kotlinx.coroutines.sync.withLock

suspend fun Context.refreshCache(action: String): Pair<CacheUsage, Long> {
    NasOperations.mutex.withLock {
        val management = CacheManagement(this)
        val cleared = when (action) {
            "clear" -> management.clear()
            "trim" -> {
                // Trim reports 0 cleared, whatever makeRoom frees.
                management.makeRoom(0)
                0L
            }
            "orphans" -> management.clearOrphanImports()
            else -> 0L
        }
        return management.usage() to cleared
    }
}

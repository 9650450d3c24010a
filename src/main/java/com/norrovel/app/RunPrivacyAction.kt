/*
 * Under the shared NAS mutex, records a false privacy choice, turns off auto and background sync,
 * then logs out locally.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.sync.withLock

suspend fun Context.runPrivacyAction(syncPreferences: SharedPreferences) {
    NasOperations.mutex.withLock {
        PrivacyPreferences(this).choose(false)
        // commit() writes synchronously, so both flags are off before logout runs.
        syncPreferences.edit().putBoolean("auto", false).putBoolean("background", false).commit()
        AccountActions.localLogout(this)
    }
}

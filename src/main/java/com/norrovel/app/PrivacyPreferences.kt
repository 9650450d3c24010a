/*
 * Stores the privacy choice in private shared preferences with a version and the time chosen. A
 * choice counts only while its stored version equals VERSION, so raising VERSION makes decided
 * false and network access off until choose runs again.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences

internal class PrivacyPreferences(context: Context, name: String = "privacy-choice") {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun decided() = prefs.getInt(VERSION_KEY, 0) == VERSION
    fun networkAllowed() = decided() && prefs.getBoolean(NETWORK_KEY, false)

    /**
     * commit writes synchronously, and check throws IllegalStateException if the write fails.
     */
    fun choose(network: Boolean) {
        check(
            prefs.edit()
                .putInt(VERSION_KEY, VERSION)
                .putBoolean(NETWORK_KEY, network)
                .putLong(CHOSEN_AT_KEY, System.currentTimeMillis())
                .commit()
        )
    }

    companion object {
        private const val VERSION_KEY = "version"
        private const val NETWORK_KEY = "network"
        private const val CHOSEN_AT_KEY = "chosenAt"
        const val VERSION = 3
    }
}

package com.norrovel.app

import android.content.Context

/**
 * The saved NAS connection (a JSON text) and its session id, kept in the app's private storage.
 */
internal class SessionVault(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("norrovel.session", Context.MODE_PRIVATE)

    fun loadConnection(): String? = preferences.getString("connection", null)

    /**
     * commit writes synchronously. A failed write throws instead of being lost.
     */
    fun saveConnection(connection: String) = check(preferences.edit().putString("connection", connection).commit())

    fun saveSid(sid: String) = check(preferences.edit().putString("sid", sid).commit())

    /** Connection and session id together, so a change to either gives another snapshot. */
    fun connectionSnapshot(): String? = loadConnection()?.let { "$it\n${preferences.getString("sid", "")}" }

    /**
     * Removes the connection and the sid together.
     */
    fun clear() = check(preferences.edit().clear().commit())
}

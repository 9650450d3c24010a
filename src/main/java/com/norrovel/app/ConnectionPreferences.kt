/*
 * Remembers the last connection target and account in private SharedPreferences. Each remember
 * method stores its own kind of target and removes the other kind's key, so after either call at
 * most one of address or QuickConnect ID is set.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences

internal class ConnectionPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("norrovel.connection", Context.MODE_PRIVATE)

    /**
     * Each getter returns an empty string when nothing is stored.
     */
    fun lastAddress(): String = prefs.getString("last_nas_address", "").orEmpty()
    fun lastAccount(): String = prefs.getString("last_account", "").orEmpty()
    fun lastQuickConnectId(): String = prefs.getString("last_quickconnect_id", "").orEmpty()

    fun rememberQuickConnect(id: String, account: String) {
        prefs.edit()
            .remove("last_nas_address")
            .putString("last_quickconnect_id", QuickConnectResolver.normalize(id))
            .putString("last_account", account.trim())
            .apply()
    }

    fun rememberSuccessful(address: String, account: String) {
        // parse throws on an invalid address before apply runs, so nothing is saved then.
        prefs.edit()
            .remove("last_quickconnect_id")
            .putString("last_nas_address", ConnectionProfile.parse(address).baseUrl)
            .putString("last_account", account.trim())
            .apply()
    }
}

/*
 * Restores a saved connection by reading the base URL, account, QuickConnect id, scope and session
 * from a saved config and validating them. It then hands ConnectionRecovery.probe two attempts:
 * one on the saved base, and one on a base freshly resolved from the QuickConnect id.
 */
package com.norrovel.app

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

internal object SavedRouteRecovery {
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun <T> connect(
        config: JSONObject,
        checkCurrent: () -> Unit,
        probe: (base: String, account: String, session: LiveSession) -> T,
        resolve: (quickConnectId: String) -> String
    ): RecoveredRoute<T> {
        val savedBase = ConnectionProfile.parse(config.getString("base")).baseUrl
        val account = config.optString("account")
        val quickConnectId = config.optString("quickConnectId")
        val scope = config.getString("scope")
        val session = LiveSession(
            sid = config.getString("sid"),
            synoToken = config.optString("token").ifBlank { null }
        )
        // A blank sid throws IllegalStateException before any probe runs.
        check(session.sid.isNotBlank()) { "会话已过期，请重新登录" }
        // Only QuickConnect configs are checked: the key built from the resolver identity and
        // account must equal the saved scope, so a config saved under another account fails here.
        if (quickConnectId.isNotBlank()) {
            check(
                account.isNotBlank() &&
                    AccountScope.key(QuickConnectResolver.identity(quickConnectId), account) ==
                    scope
            ) { "账号信息不匹配，请重新登录" }
        }
        // The recovery attempt needs a QuickConnect id and calls checkCurrent before resolving it.
        return ConnectionRecovery.probe(
            current = { checkedProbe(checkCurrent, probe, account, session, savedBase) },
            recover = {
                check(quickConnectId.isNotBlank()) { "连接地址已失效，请重新登录" }
                checkCurrent()
                val discoveredBase = ConnectionProfile.parse(resolve(quickConnectId)).baseUrl
                checkedProbe(checkCurrent, probe, account, session, discoveredBase)
            }
        )
    }

    private fun <T> checkedProbe(
        checkCurrent: () -> Unit,
        probe: (base: String, account: String, session: LiveSession) -> T,
        account: String,
        session: LiveSession,
        baseUrl: String
    ): RecoveredRoute<T> {
        // If checkCurrent throws after the probe, the result is discarded instead of returned.
        checkCurrent()
        val result = probe(baseUrl, account, session)
        checkCurrent()
        return RecoveredRoute(baseUrl, result)
    }
}

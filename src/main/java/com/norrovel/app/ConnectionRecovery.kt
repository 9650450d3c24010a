/*
 * Rebuilds the live connection from the stored connection JSON. refresh checks that the stored
 * scope and sid still match the database scope and the live session, and fills a blank address or
 * account from preferences. SavedRouteRecovery then connects using a probe that creates a
 * DsmClient, discovers APIs and lists notebooks. assertCurrent is passed in as checkCurrent and is
 * run again afterwards, so nothing is saved unless networking is allowed and the live client,
 * session and stored connection are unchanged.
 */
package com.norrovel.app

import android.content.Context
import java.io.IOException
import javax.net.ssl.SSLException
import org.json.JSONObject

internal object ConnectionRecovery {
  @Throws(IOException::class)
  fun <T> probe(current: () -> T, recover: () -> T): T = try {
    current()
  } catch (error: IOException) {
    if (error is SSLException) throw error
    recover()
  }

  fun refresh(context: Context) {
    // Requires a live client and session, otherwise throws IllegalStateException; these exact
    // instances are compared by identity later.
    val oldClient = checkNotNull(LiveConnection.client)
    val oldSession = checkNotNull(LiveConnection.session)
    val vault = SessionVault(context)
    // With no stored connection, refresh returns without changing anything.
    val encoded = vault.loadConnection() ?: return
    val connection = JSONObject(encoded)
    val preferences = ConnectionPreferences(context)
    val quickConnectId = connection.optString("quickConnectId").ifBlank { preferences.lastQuickConnectId() }
    val account = connection.optString("account").ifBlank { preferences.lastAccount() }
    check(connection.getString("scope") == NorroVelDatabase.scope(context) && connection.getString("sid") == oldSession.sid) {
      "账号已变化，请重新登录"
    }
    // Address order: stored address, then the QuickConnect identity if an ID exists, else the
    // stored base.
    val address = connection.optString("address").ifBlank {
      if (quickConnectId.isNotBlank()) QuickConnectResolver.identity(quickConnectId) else connection.getString("base")
    }
    check(AccountScope.key(address, account) == connection.getString("scope")) { "账号信息不匹配，请重新登录" }
    connection.put("quickConnectId", quickConnectId)
    connection.put("account", account)
    // Fails if networking was disabled or the live session/stored connection changed meanwhile.
    fun assertCurrent() = check(
      PrivacyPreferences(context).networkAllowed() && LiveConnection.client === oldClient &&
        LiveConnection.session === oldSession && vault.loadConnection() == encoded &&
        NorroVelDatabase.scope(context) == connection.getString("scope"),
    ) { "会话已变化，请重新同步" }

    val connected = SavedRouteRecovery.connect(
      config = connection,
      checkCurrent = ::assertCurrent,
      probe = { base, credentialAddress, sid ->
        val client = DsmClient(base, credentialAddress)
        val discovered = client.discover()
        NoteStationReadRepository(client, discovered, sid).notebooks()
        client to discovered
      },
      resolve = { id ->
        QuickConnectResolver().resolve(id) { route ->
          DsmClient(route, account).discover()["SYNO.NoteStation.Note"] != null
        }
      },
    )
    // Checked again because the network calls may overlap logout, rescoping or a new session.
    assertCurrent()
    connection.put("base", connected.base)
    vault.saveConnection(connection.toString())
    // The live client and APIs are published only after the updated connection is saved.
    LiveConnection.client = connected.value.first
    LiveConnection.apis = connected.value.second
  }
}

/*
 * Drives NAS sign-in for the UI, publishing a connection state plus a stage text that names the
 * step in progress. connect checks the input, then finds a DSM API directory directly or through
 * QuickConnect and logs in. Under NasOperations.mutex it then saves the session, activates the
 * account's database, fills LiveConnection and schedules background jobs. restoreSaved reloads the
 * stored connection JSON, re-proves a working route through SavedRouteRecovery, and writes back
 * the route and API cache. Both return early while Connecting, rethrow cancellation, and turn
 * every other exception into Failed.
 */
package com.norrovel.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {
    private val preferences = ConnectionPreferences(app)
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state
    private val _stage = MutableStateFlow("查找 QuickConnect")
    val stage: StateFlow<String> = _stage

    /**
     * When no direct address is stored, this falls back to the saved QuickConnect ID, so the login
     * field is pre-filled in either mode.
     */
    val lastAddress: String get() = preferences.lastAddress().ifBlank { preferences.lastQuickConnectId() }
    val lastAccount: String get() = preferences.lastAccount()
    /**
     * Ready is meant to be consumed once: acknowledging returns it to Idle and leaves every other
     * state unchanged.
     */
    fun acknowledgeReady() { if (_state.value is ConnectionState.Ready) _state.value = ConnectionState.Idle }

    internal fun restoreSaved() {
        // The state is set to Connecting synchronously, before the coroutine starts, so a second
        // call made right after this one already sees it and returns.
        if (_state.value is ConnectionState.Connecting) return
        _state.value = ConnectionState.Connecting; _stage.value = "恢复群晖连接"
        viewModelScope.launch {
        try { val count = withContext(Dispatchers.IO) {
            val context = getApplication<Application>()
            // The lock is held through the whole recovery, network calls included, so connect's
            // save step waits until this finishes.
            NasOperations.mutex.withLock {
                val vault = SessionVault(context)
                // The snapshot is taken before any network work so checkCurrent can detect a later
                // change; with nothing saved, checkNotNull throws and the attempt ends as Failed.
                val secretBefore = checkNotNull(vault.connectionSnapshot())
                val raw = checkNotNull(vault.loadConnection())
                val saved = JSONObject(raw)
                // Aborts when privacy consent, the stored connection or the active database changed meanwhile
                fun checkCurrent() {
                    if (!PrivacyPreferences(context).networkAllowed() ||
                        vault.connectionSnapshot() != secretBefore ||
                        NorroVelDatabase.scope(context) != saved.getString("scope")) {
                        throw IllegalStateException("会话已变化")
                    }
                }
                // The stored base is parsed the same way as live addresses so the equality test in
                // the probe callback compares normalized URLs.
                val originalBase = ConnectionProfile.parse(saved.getString("base")).baseUrl
                val cachedApis = DiscoveredApiCache.decode(saved)
                val recovered = SavedRouteRecovery.connect(
                    saved,
                    ::checkCurrent,
                    { base, account, session ->
                        val inspected = DsmClient(base, account)
                        // The cached API map is reused only when the original base is probed; any
                        // other route discovers its directory afresh.
                        var discoveredApis = if (base == originalBase && cachedApis != null) cachedApis
                            else inspected.discover()
                        try { NoteStationReadRepository(inspected, discoveredApis, session).notebooks() }
                        catch (error: CancellationException) { throw error }
                        catch (error: Exception) {
                            // The identity test means only a failure with the possibly stale cache
                            // triggers one rediscovery and retry; a failure after fresh discovery
                            // is rethrown.
                            if (discoveredApis === cachedApis) {
                                discoveredApis = inspected.discover()
                                NoteStationReadRepository(inspected, discoveredApis, session).notebooks()
                            } else throw error
                        }
                        inspected to discoveredApis
                    },
                    { identity ->
                        QuickConnectResolver().resolve(identity) {
                            checkCurrent()
                            val inspected = DsmClient(it, saved.optString("account"))
                            inspected.discover()["SYNO.NoteStation.Note"] != null
                        }
                    },
                )
                // Rechecked after all network work and before writing, so an older attempt cannot
                // overwrite a connection saved in the meantime.
                checkCurrent()
                // Saving the recovered base and its APIs lets the next restore take the cached
                // path straight away.
                saved.put("base", recovered.base).put("apis", DiscoveredApiCache.encode(recovered.value.second))
                vault.saveConnection(saved.toString())
                LiveConnection.client = recovered.value.first
                LiveConnection.apis = recovered.value.second
                LiveConnection.session =
                    LiveSession(
                        saved.getString("sid"),
                        saved.optString("token").takeIf { it.isNotBlank() },
                    )
                // Counts every recovered API, whereas connect counts only SYNO.NoteStation
                // entries.
                recovered.value.second.size
            }
        }; _state.value = ConnectionState.Ready(count) }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            _state.value = ConnectionState.Failed(
                "${connectionFailureMessage(error)}；可选择重新登录群晖"
            )
        }
        }
    }

    fun connect(base: String, account: String, password: String) {
        // Consent is checked before anything else, so no network work starts without it.
        if (!PrivacyPreferences(getApplication()).networkAllowed()) {
            _state.value = ConnectionState.Failed("请先阅读隐私政策并授权 NAS 联网功能")
            return
        }
        if (_state.value is ConnectionState.Connecting) return
        // Any input containing a scheme separator is taken as a direct URL; anything else is
        // treated as a QuickConnect ID.
        val trimmed = base.trim(); val direct = trimmed.contains("://")
        // A direct URL is refused until some earlier login stored an address, so the first login
        // must go through QuickConnect.
        if (direct && preferences.lastAddress().isBlank()) {
            _state.value = ConnectionState.Failed("首次登录请填写 QuickConnect ID，无需填写网址")
            return
        }
        val quickConnectId = if (direct) "" else
            try { QuickConnectResolver.normalize(trimmed) } catch (_: Exception) {
                _state.value = ConnectionState.Failed("请输入 QuickConnect ID（字母、数字或连字符）")
                return
            }
        val directBase = if (direct) runCatching { ConnectionProfile.parse(trimmed).baseUrl }
            .getOrElse {
                _state.value = ConnectionState.Failed("请输入完整的 HTTPS NAS 地址，不要包含登录页面路径")
                return
            } else ""
        // The account must contain a non-space character, while the password only has to be
        // non-empty, so a password made only of spaces is accepted.
        if (account.isBlank() || password.isEmpty()) { _state.value = ConnectionState.Failed("请填写用户名和密码"); return }
        _state.value = ConnectionState.Connecting; _stage.value = if (direct) "检查 NAS 地址" else "查找 QuickConnect"
        viewModelScope.launch {
            try {
                val count = withContext(Dispatchers.IO) {
                    // Filled by whichever path succeeds; the QuickConnect callback sets it only
                    // for a candidate whose directory lists SYNO.API.Auth.
                    var directoryApis: Map<String, DiscoveredApi>? = null
                    val base = if (direct) {
                        directoryApis = DsmClient(directBase).discover()
                        directBase
                    } else QuickConnectResolver().resolve(quickConnectId) { officialUrl ->
                        _stage.value = "检查 NAS 与中继认证接口"
                        // Each candidate gets an 8-second timeout; returning false lets the
                        // resolver go on to the next one.
                        val probeDirectory = DsmClient(officialUrl, timeoutMillis = 8_000).discover()
                        if (probeDirectory["SYNO.API.Auth"] == null) false
                        else {
                            directoryApis = probeDirectory
                            true
                        }
                    }
                    val client = DsmClient(base, account.trim())
                    val apis = checkNotNull(directoryApis)
                    val login = apis["SYNO.API.Auth"] ?: throw IllegalStateException("DSM 未返回认证 API")
                    _stage.value = "验证账号密码"
                    val session = client.login(account.trim(), password, login)
                    _stage.value = "保存本机会话"
                    // Storage writes happen under the shared lock so restoreSaved's snapshot and
                    // scope checks see either the old state or the new one.
                    NasOperations.mutex.withLock {
                    SessionVault(getApplication()).saveSid(session.sid)
                    val identity = if (direct) base else QuickConnectResolver.identity(quickConnectId)
                    // The database is activated before saving so the stored scope is the new one,
                    // which is the value restoreSaved later compares.
                    NorroVelDatabase.activate(getApplication(), AccountScope.key(identity, account))
                    SessionVault(getApplication()).saveConnection(
                        JSONObject().put("base", base).put("scope", NorroVelDatabase.scope(getApplication()))
                            .put("address", identity).put("quickConnectId", quickConnectId).put("account", account.trim()).put("sid", session.sid).put("token", session.synoToken ?: "")
                            .put("apis", DiscoveredApiCache.encode(apis)).toString())
                    if (direct) preferences.rememberSuccessful(base, account) else preferences.rememberQuickConnect(quickConnectId, account)
                    LiveConnection.client = client; LiveConnection.apis = apis; LiveConnection.session = session
                    // Jobs are scheduled only after LiveConnection holds the new client, APIs and
                    // session.
                    BackgroundSync.schedule(getApplication())
                    AttachmentTransferJob.schedule(getApplication())
                    }
                    apis.keys.count { it.startsWith("SYNO.NoteStation.") }
                }
                _state.value = ConnectionState.Ready(count)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { _state.value = ConnectionState.Failed("${_stage.value}：${connectionFailureMessage(error)}") }
        }
    }
}

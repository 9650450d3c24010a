/*
 * Builds the Android settings screen by handing the shared settings screen its Android-only data
 * and action handlers, then overlays its own dialogs for confirmations, privacy documents, results
 * and donations. State lives in remembered Compose variables: `confirmation` holds a string key
 * ("withdraw", "erase", "clear" or "orphans") that drives one confirmation dialog, and
 * `operationNotice` carries the result of any operation. Cache work and privacy work each run on
 * `Dispatchers.IO` behind their own busy flag, so a second request is ignored while one is
 * running. The file also defines the card and clickable-row composables used to lay out settings.
 */
package com.norrovel.app

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.pm.PackageInfoCompat
import com.norrovel.shared.AppearanceSettings
import com.norrovel.shared.SettingsAction
import com.norrovel.shared.SettingsPlatform
import com.norrovel.shared.SharedSettingsScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Back presses go straight to onBack. Every value passed down to the shared screen is rebuilt on
 * each recomposition from the remembered state below.
 */
@Composable fun AppearanceScreen(settings: AppearanceSettings, onChange: (AppearanceSettings) -> Unit, connected: Boolean, onReconnect: () -> Unit, onDisconnect: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // Keyed on context so the preference objects are created once per context rather than on every
    // recomposition; syncPrefs is only read here by being passed to runPrivacyAction.
    val prefs = remember(context) { ConnectionPreferences(context) }
    val syncPrefs = remember(context) { context.getSharedPreferences("sync-options", Context.MODE_PRIVATE) }
    val cachePrefs = remember(context) { context.getSharedPreferences("attachment-cache", Context.MODE_PRIVATE) }
    val info = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0) }
    // A null versionName falls back to the placeholder text, and the long version code is appended
    // in parentheses, so versionName "1.2" with code 34 gives "1.2 (34)".
    val versionText = remember(info) { "${info.versionName ?: "未知"} (${PackageInfoCompat.getLongVersionCode(info)})" }
    // Fallback chain: the saved QuickConnect ID, else the last address, else the literal "NAS"; a
    // blank ID with a stored address shows the address.
    val quickConnect = prefs.lastQuickConnectId().ifBlank { prefs.lastAddress().ifBlank { "NAS" } }
    val account = prefs.lastAccount().ifBlank { "未知" }
    val nasSubtitle = if (connected) "QuickConnect ID：$quickConnect\n账号：$account" else "未连接 NAS"
    // A null privacyPage or confirmation means that dialog is hidden; destructiveRunning stays
    // true for the whole privacy operation and locks the confirmation dialog.
    var privacyPage by remember { mutableStateOf<PrivacyPage?>(null) }; var confirmation by remember { mutableStateOf<String?>(null) }; var destructiveRunning by remember { mutableStateOf(false) }; var operationNotice by remember { mutableStateOf<OperationNotice?>(null) }
    var showDonationDialog by remember { mutableStateOf(false) }
    // The switch and the limit are read from cachePrefs only on first composition, with 0 as the
    // default limit; after that the action handler updates the state and the preference together.
    // cacheUsage stays null until the first refresh returns.
    var clearEncrypted by remember { mutableStateOf(cachePrefs.getBoolean("clear-encrypted-on-exit", false)) }; var cacheLimitMb by remember { mutableIntStateOf(cachePrefs.getInt("limit-mb", 0)) }; var cacheUsage by remember { mutableStateOf<CacheUsage?>(null) }; var cacheBusy by remember { mutableStateOf(false) }
    // Returns at once if a cache job is already running, so a request made meanwhile, including a
    // "trim", is dropped rather than queued. The IO result is a pair: the first element becomes
    // the displayed usage, and the second is the byte count reported in the notices for "clear"
    // and "orphans". Cancellation is rethrown so that leaving the screen is not reported as a
    // failure; any other exception yields a notice whose wording depends on whether the reason was
    // "trim". The finally block always clears cacheBusy.
    fun refreshCache(reason: String = "refresh") { if (cacheBusy) return; cacheBusy = true; scope.launch { try { val result = withContext(Dispatchers.IO) { context.refreshCache(reason) }; cacheUsage = result.first; if (reason == "clear") operationNotice = OperationNotice("已清理 ${cacheSize(result.second)}，需要时可重新下载 NAS 附件", true); if (reason == "orphans") operationNotice = OperationNotice("已清理 ${cacheSize(result.second)} 无引用文件", true) } catch (exception: CancellationException) { throw exception } catch (_: Exception) { operationNotice = OperationNotice(if (reason == "trim") "下载缓存额度不足，受保护附件不会被清理；请调高额度或手动清理。" else "缓存统计或清理未完成，请重试", false) } finally { cacheBusy = false } } }
    // Keyed on Unit, so statistics are loaded once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refreshCache() }
    // Both "erase" and "withdraw" run the same IO step. For "erase", a false return from
    // clearApplicationUserData makes check throw, which lands in the generic failure notice.
    // Otherwise the Activity is recreated, if the context is one, so the screen restarts from the
    // changed preferences. The confirmation dialog closes on success and on failure.
    fun runPrivacyAction(action: String) { if (destructiveRunning) return; destructiveRunning = true; scope.launch { try { withContext(Dispatchers.IO) { context.runPrivacyAction(syncPrefs) }; if (action == "erase") { val activityManager = context.getSystemService(ActivityManager::class.java); check(activityManager.clearApplicationUserData()) } else (context as? Activity)?.recreate(); confirmation = null } catch (exception: CancellationException) { throw exception } catch (_: Exception) { confirmation = null; operationNotice = OperationNotice("操作未完成，请重试；也可在系统设置中清除应用数据。", false) } finally { destructiveRunning = false } } }
    // The delegated cacheUsage is copied into a local val so the null checks here and below can
    // smart-cast it.
    val cache = cacheUsage; val cacheUsageText = if (cache == null) "正在统计…" else "附件总占用 ${cacheSize(cache.total)}\n普通下载 ${cacheSize(cache.downloads)} · 可清理 ${cacheSize(cache.removable)}\n加密附件 ${cacheSize(cache.encrypted)}"; val orphanUsageText = if (cache == null) "正在统计…" else "历史无引用文件 ${cacheSize(cache.orphanImports)}"
    // Clearing, erasing and withdrawing only set a confirmation key, so nothing destructive
    // happens on the first tap. RECONNECT and CONNECT both call onReconnect. Changing the cache
    // limit stores it and immediately requests a "trim" refresh; checkNotNull requires those four
    // actions to carry a limit. The clear buttons are enabled only when no cache job is running
    // and the known byte count is above zero, with unknown usage counting as 0.
    SharedSettingsScreen(
        settings = settings, onChange = onChange, onBack = onBack, onAction = { action -> when (action) { SettingsAction.PRIVACY_POLICY -> privacyPage = PrivacyPage.POLICY; SettingsAction.DATA_PRACTICES -> privacyPage = PrivacyPage.DATA; SettingsAction.TERMS -> privacyPage = PrivacyPage.TERMS; SettingsAction.SYSTEM_PERMISSIONS -> runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }.onFailure { operationNotice = OperationNotice("请在手机系统设置中打开 Bright Note 的权限管理", false) }; SettingsAction.WITHDRAW_NETWORK -> confirmation = "withdraw"; SettingsAction.ERASE_DATA -> confirmation = "erase"; SettingsAction.FEEDBACK -> runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@notes.example", null)).putExtra(Intent.EXTRA_SUBJECT, "Bright Note 意见与 Bug 反馈")) }.onFailure { operationNotice = OperationNotice("请发送邮件至 contact@notes.example", false) }; SettingsAction.DONATE -> showDonationDialog = true; SettingsAction.RECONNECT -> onReconnect(); SettingsAction.LOGOUT -> onDisconnect(); SettingsAction.REFRESH_CACHE -> refreshCache(); SettingsAction.CLEAR_CACHE -> confirmation = "clear"; SettingsAction.CLEAR_ORPHANS -> confirmation = "orphans"; SettingsAction.CLEAR_ENCRYPTED_ON, SettingsAction.CLEAR_ENCRYPTED_OFF -> { clearEncrypted = action == SettingsAction.CLEAR_ENCRYPTED_ON; cachePrefs.edit().putBoolean("clear-encrypted-on-exit", clearEncrypted).apply() }; SettingsAction.CACHE_LIMIT_UNLIMITED, SettingsAction.CACHE_LIMIT_200, SettingsAction.CACHE_LIMIT_500, SettingsAction.CACHE_LIMIT_1024 -> { cacheLimitMb = checkNotNull(action.cacheLimitMb); cachePrefs.edit().putInt("limit-mb", cacheLimitMb).apply(); refreshCache("trim") }; SettingsAction.CONNECT -> onReconnect() } }, connected = connected, nasSubtitle = nasSubtitle, cacheUsageText = cacheUsageText, orphanUsageText = orphanUsageText, clearEncrypted = clearEncrypted, cacheLimitText = cacheLimitMb.toString(), canClearCache = !cacheBusy && (cache?.removable ?: 0L) > 0L, canClearOrphans = !cacheBusy && (cache?.orphanImports ?: 0L) > 0L, networkAllowed = PrivacyPreferences(context).networkAllowed(), versionText = versionText, feedbackEmail = "contact@notes.example", platform = SettingsPlatform.ANDROID, syncOptions = { SyncPreferencesPanel() },
    )
    // The dialog's dismiss callback only lowers the flag.
    if (showDonationDialog) DonationDialog { showDonationDialog = false }
    // With both platform window defaults turned off, the document dialog fills the whole window
    // instead of appearing as a centred card; dismissing it or closing the document clears
    // privacyPage.
    privacyPage?.let { page -> Dialog(onDismissRequest = { privacyPage = null }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { BrightWindowChrome(); Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { PrivacyDocument(page) { privacyPage = null } } } }
    // Title, icon, body and button label are all chosen by the key, and any unmatched key falls to
    // the withdraw wording. Only "erase" is styled as destructive. "clear" and "orphans" close the
    // dialog first and hand off to refreshCache with that key as the reason. Privacy actions keep
    // the dialog open with a progress bar and block cancel and dismiss until runPrivacyAction
    // finishes.
    confirmation?.let { action -> val destructive = action == "erase"; BrightDialog(title = when (action) { "erase" -> "清除本机全部数据？"; "orphans" -> "清理无引用文件？"; "clear" -> "清理下载缓存？"; else -> "撤回联网授权？" }, icon = if (action == "withdraw" || action == "erase") Icons.Outlined.PrivacyTip else Icons.Outlined.Storage, onDismiss = { if (!destructiveRunning) confirmation = null }, destructive = destructive, dismissible = !destructiveRunning, body = { Text(when (action) { "erase" -> "将删除此手机上的全部本地笔记、未上传修改、附件、NAS 缓存、登录信息与设置。NAS 原文和已导出的文件不会被删除。"; "clear" -> "将移除可重新下载的 NAS 附件缓存及超过一天的无引用下载文件。清理后离线时无法打开这些附件，群晖原文件保留。"; "orphans" -> "删除超过一天且未被任何账号或本地笔记引用的历史导入文件，包括图片、录音等。仍被引用的附件和最近导入的文件会保留。此操作不能撤销。"; else -> "将解除 NAS 连接并停止自动同步，保留本机笔记与缓存。以后连接 NAS 时可重新授权。" }); if (destructiveRunning) LinearProgressIndicator(Modifier.fillMaxWidth()) }, actions = { OutlinedButton(onClick = { confirmation = null }, Modifier.weight(1f), enabled = !destructiveRunning) { Text("取消") }; Button(onClick = { if (action == "clear") { confirmation = null; refreshCache("clear") } else if (action == "orphans") { confirmation = null; refreshCache("orphans") } else runPrivacyAction(action) }, Modifier.weight(1f), enabled = !destructiveRunning) { Text(when (action) { "erase" -> "永久清除"; "withdraw" -> "撤回"; else -> "清理" }) } }) }
    // Shows the pending notice; closing it sets the notice back to null.
    OperationDialog(operationNotice, false) { operationNotice = null }
}

/**
 * While `saving` is true both buttons are disabled and outside dismissal is ignored; `result`
 * holds the last success or failure message shown under the image.
 */
@Composable private fun DonationDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope(); var saving by remember { mutableStateOf(false) }; var result by remember { mutableStateOf<String?>(null) }
    // Used only on the document-picker path; a null uri means the picker was cancelled, so nothing
    // changes. The false flag tells saveDonation that the target was not inserted through
    // MediaStore.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/jpeg")) { uri ->
        if (uri != null) { saving = true; result = null; scope.launch { result = try { withContext(Dispatchers.IO) { context.saveDonation(uri, false) }; "二维码已保存" } catch (exception: CancellationException) { throw exception } catch (_: Exception) { "保存失败，请重试或选择其他位置" } finally { saving = false } } }
    }
    // Caps the dialog at 80% of the screen height, so an 800dp screen allows 640dp. The column
    // inside scrolls when its content is taller than that.
    val maximumHeight = (LocalConfiguration.current.screenHeightDp * 0.8f).dp
    // On Android 10 and later the image goes straight into Pictures/NorroVel through MediaStore,
    // inserted with IS_PENDING set so it stays hidden until saveDonationImage finishes writing;
    // the true flag tells it the entry was inserted this way. Older versions have no RELATIVE_PATH
    // or IS_PENDING, so the system document picker is used instead. The timestamp in the display
    // name keeps repeated saves from clashing. Dismissing is blocked while saving so the write is
    // not abandoned mid-file. The aspect ratio fixes the image box to the drawable's proportions
    // so layout does not jump while it loads.
    Dialog(onDismissRequest = { if (!saving) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) { Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth().padding(16.dp).widthIn(max = 520.dp).heightIn(max = maximumHeight)) { Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("支持作者", style = MaterialTheme.typography.titleLarge); Text("感谢支持 Bright Note 的持续开发。使用微信扫一扫识别下方收款码。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); Image(painter = painterResource(R.drawable.wechat_donation), contentDescription = "作者微信收款码", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().aspectRatio(0.7342875f)); result?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }; Button(onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching { val values = ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "NorroVel-WeChat-${System.currentTimeMillis()}.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NorroVel"); put(MediaStore.Images.Media.IS_PENDING, 1) }; checkNotNull(context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) }.onSuccess { saving = true; result = null; scope.launch { result = try { withContext(Dispatchers.IO) { context.saveDonation(it, true) }; "已保存到相册" } catch (exception: CancellationException) { throw exception } catch (_: Exception) { "保存失败，请重试或选择其他位置" } finally { saving = false } } }.onFailure { result = "无法保存到相册，请重试" } else runCatching { launcher.launch("NorroVel-WeChat.jpg") }.onFailure { result = "无法打开文件保存页面" } }, Modifier.fillMaxWidth(), enabled = !saving) { Text(if (saving) "正在保存…" else "保存二维码") }; OutlinedButton(onClick = onDismiss, Modifier.fillMaxWidth(), enabled = !saving) { Text("关闭") } } } }
}

/**
 * The shared card style for settings groups: full width, 18dp corners, a faint half-alpha outline,
 * and the caller's content stacked with 8dp gaps.
 */
@Composable fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Card(
    Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
) { Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }

/**
 * The row is at least 48dp tall so the whole width is a usable touch target. `clickable(enabled)`
 * ignores taps when disabled, and the label and arrow fade to 0.38 and 0.3 alpha. Destructive rows
 * use the error colour for the label only.
 */
@Composable fun SettingsAction(label: String, onClick: () -> Unit, enabled: Boolean = true, destructive: Boolean = false) { val tint = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface; Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled, onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text(label, color = tint.copy(alpha = if (enabled) 1f else 0.38f), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium); Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 0.7f else 0.3f)) } }

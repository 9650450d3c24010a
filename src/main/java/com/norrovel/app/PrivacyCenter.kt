/*
 * Builds the app's privacy screens with Jetpack Compose: a consent prompt shown before other
 * content, a full-screen reader for bundled policy texts, and a settings card for withdrawing
 * network consent or erasing local data. PrivacyEntry reads the stored decision from
 * PrivacyPreferences and shows PrivacyChoice until the user picks, then records the choice and
 * renders its content. PrivacyChoice and PrivacySettings both open PrivacyDocument, which loads
 * the page's asset file. The withdraw and erase actions share one coroutine path. It holds
 * NasOperations.mutex on the IO dispatcher while it turns off consent and sync flags and logs out
 * locally. Then it either clears app data or recreates the activity.
 */
package com.norrovel.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norrovel.shared.SharedPrivacyChoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shows one PrivacyPage as a header with a back button above a scrollable body. Both the system
 * back gesture and the header button call onBack.
 */
@Composable
fun PrivacyDocument(
    page: PrivacyPage,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The asset is read on the composition thread and cached per page, so it is read again only
    // when a different page is passed. A missing file throws from here.
    val text = remember(page) {
        context.assets.open(page.file).bufferedReader().use { it.readText() }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                onClick = onBack,
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.surface,
                modifier = Modifier.size(44.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.padding(10.dp),
                )
            }
            Text(page.title, style = MaterialTheme.typography.titleLarge)
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only the policy page gets an extra operator line above its asset text. Which text
            // that line shows depends on a check fixed in the source.
            if (page == PrivacyPage.POLICY) Text(
                if ("林文".isBlank()) "测试版说明：运营主体与联系方式尚待补充，本版不用于商店提交。" else "运营者：林文\n隐私联系邮箱：contact@mail.example",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * While page is non-null, the document replaces the prompt, and the early return skips
 * SharedPrivacyChoice for that composition. Going back from the document sets page to null, which
 * brings the prompt back.
 */
@Composable
fun PrivacyChoice(onChoice: (Boolean) -> Unit) {
    var page by remember { mutableStateOf<PrivacyPage?>(null) }
    page?.let { value ->
        PrivacyDocument(value) { page = null }
        return
    }
    // Link keys map to pages: "policy" to POLICY, "dataPractices" to DATA, and any other key,
    // unknown ones included, to TERMS.
    SharedPrivacyChoice(
        true,
        true,
        false,
        { page = when (it) { "policy" -> PrivacyPage.POLICY; "dataPractices" -> PrivacyPage.DATA; else -> PrivacyPage.TERMS } },
        onChoice,
        {},
        Modifier.safeDrawingPadding(),
    )
}

/**
 * Keeps content behind the privacy decision. decided is read from storage once per composition
 * entry. After a choice, choose persists it before the local flag flips, so the next recomposition
 * renders content.
 */
@Composable
fun PrivacyEntry(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val privacy = remember { PrivacyPreferences(context) }
    var decided by remember { mutableStateOf(privacy.decided()) }
    if (decided) content() else PrivacyChoice { networkAllowed -> privacy.choose(networkAllowed); decided = true }
}

/**
 * confirm holds which confirmation is open, either "withdraw" or "erase". busy disables the
 * buttons and blocks dismissal while an action runs. error shows the latest failure text at the
 * bottom of the card.
 */
@Composable
fun PrivacySettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var document by remember { mutableStateOf<PrivacyPage?>(null) }
    var confirm by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    SettingsCard {
        Text("隐私与数据", style = MaterialTheme.typography.titleMedium)
        PrivacyPage.entries.forEach { page -> SettingsAction(page.title, { document = page }) }
        SettingsAction("管理系统权限", {
            // Opens the system app-details page for this package. If no activity can handle it,
            // the exception is caught and a hint is shown instead of a crash.
            runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) }
                .onFailure { error = "请在手机系统设置中打开 Bright Note 的权限管理" }
        })
        // The withdraw entry appears only while stored preferences still allow networking. A fresh
        // PrivacyPreferences is read on each recomposition, so the entry disappears once consent
        // is revoked.
        if (PrivacyPreferences(context).networkAllowed()) SettingsAction(
            "撤回联网授权",
            { confirm = "withdraw" },
            !busy,
        )
        SettingsAction("清除本机全部数据", { confirm = "erase" }, !busy, destructive = true)
        Text(
            "Bright Note 不注册独立账号。群晖账号由 NAS 管理员管理；清除本机数据不会注销群晖账号或删除 NAS 原文。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if ("contact@mail.example".isNotBlank()) SettingsAction(
            "联系支持",
            {
                // Opens a mail composer addressed to the support mailbox. When no app handles
                // mailto, the address is shown as text instead.
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "contact@mail.example", null),
                        ),
                    )
                }.onFailure { error = "请发送邮件至 contact@mail.example" }
            },
        )
        if ("".isNotBlank()) Text(
            "APP 备案：",
            style = MaterialTheme.typography.bodySmall,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Documents open in a full-screen dialog that draws under the system bars, because
    // decorFitsSystemWindows is false. The safeDrawingPadding in PrivacyDocument keeps its content
    // clear of them.
    document?.let { value ->
        Dialog(
            onDismissRequest = { document = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            BrightWindowChrome()
            Surface(
                Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) { PrivacyDocument(value) { document = null } }
        }
    }
    confirm?.let { action ->
        val erase = action == "erase"
        // Dismissal is ignored while busy, so the dialog cannot close partway through an
        // operation.
        BrightDialog(
            title = if (erase) "清除本机全部数据？" else "撤回联网授权？",
            icon = Icons.Outlined.PrivacyTip,
            onDismiss = { if (!busy) confirm = null },
            destructive = erase,
            dismissible = !busy,
            body = {
                Text(
                    if (erase) {
                        "将删除此手机上的全部本地笔记、未上传修改、附件、NAS 缓存、登录信息与设置。请先妥善保存需要保留的本机内容。NAS 原文和你已导出到其他位置的文件不会被删除。"
                    } else {
                        "将解除 NAS 连接并停止自动同步，保留本机笔记与缓存。以后连接 NAS 时可重新授权。"
                    },
                )
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            },
            actions = {
                OutlinedButton(
                    { confirm = null },
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                ) { Text("取消") }
                Button(
                    {
                        // busy is set before launching, so the buttons disable at once and a
                        // second tap cannot start a second run.
                        busy = true
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) {
                                    // Holding the NAS mutex keeps this reset from interleaving
                                    // with other work guarded by the same lock. Both actions
                                    // revoke consent, switch off automatic and background sync,
                                    // and log out locally before anything else happens.
                                    NasOperations.mutex.withLock {
                                        PrivacyPreferences(context).choose(false)
                                        // commit writes the flags synchronously, so they are
                                        // stored before the lock is released and before any data
                                        // wipe or recreate.
                                        context.getSharedPreferences("sync-options", Context.MODE_PRIVATE).edit()
                                            .putBoolean("auto", false).putBoolean("background", false)
                                            .commit()
                                        AccountActions.localLogout(context)
                                    }
                                }
                                // Erasing hands off to the system, which wipes all app data.
                                // Withdrawal keeps the data and recreates the hosting activity, if
                                // the context is an Activity, so screens rebuild from the new
                                // consent state.
                                if (erase) {
                                    val cleared = context.getSystemService(ActivityManager::class.java)
                                        .clearApplicationUserData()
                                    // A false return from clearApplicationUserData becomes an
                                    // IllegalStateException, which the generic catch below
                                    // reports.
                                    check(cleared)
                                } else (context as? Activity)?.recreate()
                                confirm = null
                            } catch (error: CancellationException) {
                                // Cancellation is rethrown, so leaving the composition still
                                // cancels the coroutine instead of showing an error.
                                throw error
                            } catch (exception: Exception) {
                                // Any other failure closes the dialog and shows a hint to clear
                                // app data from system settings.
                                confirm = null
                                error =
                                    "操作未完成，请重试；也可在系统设置中清除应用数据。"
                            } finally {
                                // busy is cleared on every exit path, including cancellation,
                                // which re-enables the controls.
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                ) { Text(if (erase) "永久清除" else "撤回") }
            },
        )
    }
}

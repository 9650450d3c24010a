/*
 * Renders the attachment-cache settings card: usage figures, two persisted preferences (clear
 * encrypted cache on exit, a download cap in MB) and three actions (refresh, clear download cache,
 * clear files without references). Every measurement and deletion goes through the local refresh
 * helper. It runs CacheManagement on the IO dispatcher under NasOperations.mutex, then writes the
 * usage and an OperationNotice back into Compose state. A busy flag stops runs from overlapping
 * and disables the actions while one is running. Each cleanup button only opens a confirm dialog,
 * whose confirm button calls refresh with the matching flag.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Composable
internal fun CacheSettingsPanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both preference keys live in the private "attachment-cache" file, and each control below
    // writes its key as soon as it changes.
    val preferences =
        remember { context.getSharedPreferences("attachment-cache", Context.MODE_PRIVATE) }
    var clearEncrypted by remember { mutableStateOf(preferences.getBoolean("clear-encrypted-on-exit", false)) }
    var limitMb by remember { mutableIntStateOf(preferences.getInt("limit-mb", 0)) }
    var usage by remember { mutableStateOf<CacheUsage?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var showOrphanConfirm by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<OperationNotice?>(null) }
    // Returns at once while busy, so a second tap is dropped rather than queued. In the when,
    // clearImports wins over clear, and with neither flag removed is 0L, so the call only re-reads
    // usage.
    fun refresh(clear: Boolean = false, clearImports: Boolean = false) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // Serialized with the other NAS operations
                    NasOperations.mutex.withLock {
                        val cache = CacheManagement(context)
                        val removed = when {
                            clearImports -> cache.clearOrphanImports()
                            clear -> cache.clear()
                            else -> 0L
                        }
                        // Pairs the fresh usage with the number of bytes removed, which the
                        // notices below format.
                        cache.usage() to removed
                    }
                }
                usage = result.first
                // Callers here pass at most one flag, so at most one of these notices is set per
                // run.
                if (clear) {
                    notice = OperationNotice("已清理 ${cacheSize(result.second)}，需要时可重新下载 NAS 附件", true)
                }
                if (clearImports) {
                    notice = OperationNotice("已清理 ${cacheSize(result.second)} 无引用文件", true)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                notice = OperationNotice("缓存统计或清理未完成，请重试", false)
            } finally {
                busy = false
            }
        }
    }
    // Keyed on Unit, so it fetches usage once each time the panel enters composition. Until that
    // finishes, usage is null and the placeholder text shows.
    LaunchedEffect(Unit) { refresh() }
    SettingsCard {
        Text("附件与缓存", style = MaterialTheme.typography.titleMedium)
        Text(
            usage?.let {
                "附件总占用 ${cacheSize(it.total)}" +
                    "\n普通下载 ${cacheSize(it.downloads)} · 可清理 ${cacheSize(it.removable)}" +
                    "\n加密附件 ${cacheSize(it.encrypted)}"
            }
                ?: "正在统计…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("离开时清理加密附件缓存", modifier = Modifier.weight(1f))
            Switch(checked = clearEncrypted, onCheckedChange = {
                clearEncrypted = it
                preferences.edit().putBoolean("clear-encrypted-on-exit", it).apply()
            })
        }
        Text(
            "仅清理已完成下载/上传的加密缓存；未上传和结果待核对的附件保留。密码不会保存。",
            style = MaterialTheme.typography.bodySmall
        )
        Text("NAS 下载缓存上限", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Fixed cap choices in MB. The label maps 0 to the unlimited option, and 0 is also the
            // default when no value is stored.
            listOf(0, 100, 250, 500).forEach { value ->
                SelectionChip(limitMb == value, {
                    limitMb = value
                    preferences.edit().putInt("limit-mb", value).apply()
                }) { Text(if (value == 0) "不限" else "$value MB") }
            }
        }
        Text(
            "普通与加密下载共用额度，优先清理较早的缓存。保留本机附件、待上传及结果待核对的文件。",
            style = MaterialTheme.typography.bodySmall
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f))
        // The function reference is called with both defaults, so this action only re-measures and
        // never deletes.
        SettingsAction("刷新占用", ::refresh, !busy)
        SettingsAction(
            "清理下载缓存",
            { showClearConfirm = true },
            !busy && (usage?.removable ?: 0L) > 0L
        )
        SettingsAction(
            "清理无引用文件",
            { showOrphanConfirm = true },
            !busy && (usage?.orphanImports ?: 0L) > 0L
        )
        Text(
            usage?.let { "历史无引用文件 ${cacheSize(it.orphanImports)}" } ?: "正在统计…",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (showClearConfirm) {
        BrightDialog(
            title = "清理下载缓存？",
            icon = Icons.Outlined.Storage,
            onDismiss = { showClearConfirm = false },
            body = {
                Text("仅删除可重新下载的缓存文件，修改或新导入的附件会被保留。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            actions = {
                OutlinedButton(onClick = { showClearConfirm = false }, Modifier.weight(1f)) {
                    Text("取消")
                }
                Button(
                    onClick = {
                        showClearConfirm = false
                        refresh(clear = true)
                    },
                    Modifier.weight(1f)
                ) { Text("清理") }
            }
        )
    }
    // Dismissing only clears the notice; it does not start or cancel any work.
    OperationDialog(notice, busy, onDismiss = { notice = null })
    if (showOrphanConfirm) {
        BrightDialog(
            title = "清理无引用文件？",
            icon = Icons.Outlined.Storage,
            onDismiss = { showOrphanConfirm = false },
            body = {
                Text(
                    "只删除应用附件目录内已经没有笔记引用的历史文件，不会影响当前笔记及回收站。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            actions = {
                OutlinedButton(onClick = { showOrphanConfirm = false }, Modifier.weight(1f)) { Text("取消") }
                Button(
                    onClick = {
                        showOrphanConfirm = false
                        refresh(clearImports = true)
                    },
                    Modifier.weight(1f)
                ) { Text("清理") }
            }
        )
    }
}

/**
 * Divides by 2^20 and keeps one decimal, with Locale.ROOT so the separator is always a dot. For
 * example, 1_572_864 bytes gives "1.5 MB" and 0 gives "0.0 MB".
 */
fun cacheSize(bytes: Long) = String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

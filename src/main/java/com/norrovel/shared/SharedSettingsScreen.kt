/*
 * Renders the settings page as one scrolling column of card sections and keeps no state of its own
 * beyond the scroll position. The appearance chips call onChange with a copy of the given
 * AppearanceSettings. Every other control reports a SettingsAction through onAction, so the caller
 * must apply the change and recompose with the new values. SettingsSection draws each card with
 * its icon and title, and SettingsRow draws each line inside a card, becoming clickable only when
 * given an onClick. The caller's syncOptions slot sits between the NAS and cache sections and is
 * composed only while connected.
 */
package com.norrovel.shared

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import norrovel.shared.generated.resources.Res
import norrovel.shared.generated.resources.settings_app_window
import norrovel.shared.generated.resources.settings_arrow_left
import norrovel.shared.generated.resources.settings_chevron_right
import norrovel.shared.generated.resources.settings_chevrons_up_down
import norrovel.shared.generated.resources.settings_contact
import norrovel.shared.generated.resources.settings_file_lock
import norrovel.shared.generated.resources.settings_file_text
import norrovel.shared.generated.resources.settings_folder_x
import norrovel.shared.generated.resources.settings_hand
import norrovel.shared.generated.resources.settings_hard_drive
import norrovel.shared.generated.resources.settings_hard_drive_download
import norrovel.shared.generated.resources.settings_heart
import norrovel.shared.generated.resources.settings_log_out
import norrovel.shared.generated.resources.settings_mail
import norrovel.shared.generated.resources.settings_palette
import norrovel.shared.generated.resources.settings_refresh_cw
import norrovel.shared.generated.resources.settings_settings
import norrovel.shared.generated.resources.settings_trash_2
import norrovel.shared.generated.resources.settings_type
import norrovel.shared.generated.resources.settings_user_round
import norrovel.shared.generated.resources.settings_wifi_off
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * The settings page: appearance, NAS account and, while connected, its sync options, attachment
 * cache, privacy and about. Every button is reported through onAction; appearance changes through
 * onChange.
 */
@Composable
fun SharedSettingsScreen(
    settings: AppearanceSettings,
    onChange: (AppearanceSettings) -> Unit,
    onBack: () -> Unit,
    onAction: (SettingsAction) -> Unit,
    connected: Boolean,
    nasSubtitle: String,
    cacheUsageText: String,
    orphanUsageText: String,
    clearEncrypted: Boolean,
    cacheLimitText: String,
    canClearCache: Boolean,
    canClearOrphans: Boolean,
    networkAllowed: Boolean,
    versionText: String,
    feedbackEmail: String,
    platform: SettingsPlatform,
    syncOptions: @Composable () -> Unit = {},
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets are applied before the scroll, so bars and cutouts stay outside the scrolled
        // area, while the 20dp padding comes after it and scrolls with the content.
        Column(Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The click is added before the 8dp padding, so the whole 40dp square takes taps
                // while the arrow draws at 24dp. It carries a content description because no text
                // sits beside it.
                Image(painterResource(Res.drawable.settings_arrow_left), "返回", Modifier.size(40.dp).clickable(onClick = onBack).padding(8.dp))
                Text("设置", style = MaterialTheme.typography.titleLarge)
            }
            SettingsSection(Res.drawable.settings_palette, "外观") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // There is one chip per ThemePreference entry, in declaration order, and the
                    // chip equal to settings.theme shows as selected. A tap sends a copy that
                    // changes only theme, and tapping the selected chip still sends an equal copy.
                    ThemePreference.entries.forEach { theme ->
                        SelectionChip(settings.theme == theme, { onChange(settings.copy(theme = theme)) }) { Text(theme.label) }
                    }
                }
                // Without an onClick, this row is only a label for the current size, with no
                // chevron and no click.
                SettingsRow(Res.drawable.settings_type, "阅读字号 ${settings.readingSize}")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // If settings.readingSize is not one of AppearanceSettings.sizes, no chip
                    // shows as selected, yet the label above still prints the size.
                    AppearanceSettings.sizes.forEach { size ->
                        SelectionChip(settings.readingSize == size, { onChange(settings.copy(readingSize = size)) }) { Text("$size") }
                    }
                }
            }
            SettingsSection(Res.drawable.settings_hard_drive, "群晖 NAS") {
                Text(nasSubtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // When connected, reconnect and logout are offered; otherwise only the connect row
                // is shown.
                if (connected) {
                    SettingsRow(Res.drawable.settings_refresh_cw, "重新连接") { onAction(SettingsAction.RECONNECT) }
                    SettingsRow(Res.drawable.settings_log_out, "退出登录") { onAction(SettingsAction.LOGOUT) }
                } else SettingsRow(Res.drawable.settings_user_round, "连接 NAS") { onAction(SettingsAction.CONNECT) }
                // The biometric name comes from the platform, so each host gets the same sentence
                // worded for its own unlock method.
                Text("再次启动时可用密码或${platform.biometricLabel}恢复已保存的会话。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // While disconnected the slot is not composed at all, so any state it remembers is
            // dropped on disconnect and starts fresh on reconnect.
            if (connected) syncOptions()
            SettingsSection(Res.drawable.settings_hard_drive_download, "附件缓存") {
                Text(cacheUsageText, style = MaterialTheme.typography.bodyMedium)
                SettingsRow(Res.drawable.settings_refresh_cw, "重新统计") { onAction(SettingsAction.REFRESH_CACHE) }
                // When canClearCache is false, the row stays visible but dims to 0.38 alpha and
                // ignores taps; the orphan row behaves the same with canClearOrphans.
                SettingsRow(Res.drawable.settings_trash_2, "清理下载缓存", canClearCache) { onAction(SettingsAction.CLEAR_CACHE) }
                Text(orphanUsageText, style = MaterialTheme.typography.bodyMedium)
                SettingsRow(Res.drawable.settings_folder_x, "清理无引用文件", canClearOrphans) { onAction(SettingsAction.CLEAR_ORPHANS) }
                // The limit arrives as text. Exactly "0" reads as no limit, and any other value
                // gets an MB suffix, so "512" shows as 512 MB.
                SettingsRow(Res.drawable.settings_chevrons_up_down, "下载缓存上限 ${if (cacheLimitText == "0") "不限" else "$cacheLimitText MB"}")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is itself a SettingsAction carrying cacheLimitMb and is reported
                    // as is. A chip shows as selected only when cacheLimitText equals the decimal
                    // text of that Int, so "512.0" or " 512" selects none.
                    SettingsAction.cacheLimits.forEach { limit ->
                        SelectionChip(cacheLimitText == limit.cacheLimitMb.toString(), { onAction(limit) }) {
                            // A limit of 0 gets the same no-limit label as the heading above.
                            Text(if (limit.cacheLimitMb == 0) "不限" else "${limit.cacheLimitMb} MB")
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight passed in lets the label take the width left beside the switch;
                    // the row has no onClick, so only the switch reacts to taps.
                    SettingsRow(Res.drawable.settings_file_lock, "退出时清除加密附件", modifier = Modifier.weight(1f))
                    // The switch only displays clearEncrypted. Its new value goes to
                    // SettingsAction.toggle together with the two actions, and the switch moves
                    // only once the caller passes the new value back.
                    Switch(clearEncrypted, { onAction(SettingsAction.toggle(it, SettingsAction.CLEAR_ENCRYPTED_ON, SettingsAction.CLEAR_ENCRYPTED_OFF)) })
                }
            }
            SettingsSection(Res.drawable.settings_hand, "隐私与数据") {
                SettingsRow(Res.drawable.settings_file_text, "隐私政策") { onAction(SettingsAction.PRIVACY_POLICY) }
                SettingsRow(Res.drawable.settings_file_text, "个人信息与权限清单") { onAction(SettingsAction.DATA_PRACTICES) }
                SettingsRow(Res.drawable.settings_file_text, "使用说明与服务条款") { onAction(SettingsAction.TERMS) }
                SettingsRow(Res.drawable.settings_settings, "管理系统权限") { onAction(SettingsAction.SYSTEM_PERMISSIONS) }
                if (networkAllowed) SettingsRow(Res.drawable.settings_wifi_off, "撤回联网授权") { onAction(SettingsAction.WITHDRAW_NETWORK) }
                SettingsRow(Res.drawable.settings_trash_2, "清除本机全部数据") { onAction(SettingsAction.ERASE_DATA) }
            }
            SettingsSection(Res.drawable.settings_contact, "关于") {
                // The address appears only in the label; the reported FEEDBACK action carries no
                // address.
                SettingsRow(Res.drawable.settings_mail, "意见反馈 $feedbackEmail") { onAction(SettingsAction.FEEDBACK) }
                SettingsRow(Res.drawable.settings_heart, "支持作者") { onAction(SettingsAction.DONATE) }
                SettingsRow(Res.drawable.settings_app_window, "版本 $versionText")
            }
        }
    }
}

/**
 * Draws one full-width rounded card: a header with a 20dp icon and the title, then the caller's
 * content, all spaced 8dp apart. The icon has no description because the title beside it names the
 * section.
 */
@Composable
private fun SettingsSection(icon: DrawableResource, title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Image(painterResource(icon), null, Modifier.size(20.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}

/** A row with an icon; with onClick it is a button, dimmed while disabled. */
@Composable
private fun SettingsRow(icon: DrawableResource, label: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // The caller's modifier comes first, so a weight applies to the whole row. Rows are at least
    // 48dp tall, and the dimming follows enabled even when there is no onClick.
    Row(
        modifier.fillMaxWidth().heightIn(min = 48.dp).alpha(if (enabled) 1f else 0.38f)
            .then(if (onClick != null) Modifier.clickable(enabled, onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(icon), null, Modifier.size(18.dp))
        // The label's weight pushes the chevron to the row's end edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        if (onClick != null) Image(painterResource(Res.drawable.settings_chevron_right), null, Modifier.size(16.dp))
    }
}

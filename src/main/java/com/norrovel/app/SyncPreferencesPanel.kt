/*
 * Shows a card of three sync switches backed by a private SharedPreferences file. Each switch's
 * state is seeded once from the file. A toggle sets that state and then writes its key with
 * apply(). The Wi-Fi and background toggles also call BackgroundSync.schedule. SettingsToggle
 * draws one labeled row and reports taps through its callback.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun SyncPreferencesPanel() {
    val context = LocalContext.current
    // Remembered so the file lookup is not repeated on every recomposition.
    val preferences: SharedPreferences = remember { context.getSharedPreferences("sync-options", Context.MODE_PRIVATE) }
    // Stored values are read only when each state is first created, so later changes to the file
    // are not picked up. Missing keys default to off, except Wi-Fi only, which defaults to on.
    var auto by remember { mutableStateOf(preferences.getBoolean("auto", false)) }
    var background by remember { mutableStateOf(preferences.getBoolean("background", false)) }
    var wifiOnly by remember { mutableStateOf(preferences.getBoolean("wifi", true)) }
    SettingsCard {
        Text("同步", style = MaterialTheme.typography.titleMedium)
        // Each callback is remembered with its captured objects as keys, so the same lambda
        // instance is passed across recompositions.
        SettingsToggle(
            "前台自动同步",
            "使用应用时每 5 分钟检查",
            auto,
            remember(preferences) {
                { value: Boolean ->
                    auto = value
                    preferences.edit().putBoolean("auto", value).apply()
                }
            },
        )
        SettingsToggle(
            "仅使用 Wi-Fi",
            "限制自动同步与附件队列，手动同步不受限制",
            wifiOnly,
            remember(preferences, context) {
                { value: Boolean ->
                    wifiOnly = value
                    preferences.edit().putBoolean("wifi", value).apply()
                    // apply() updates the in-memory preferences before returning, so the new value
                    // is already readable in this process when this call runs.
                    BackgroundSync.schedule(context)
                }
            },
        )
        SettingsToggle(
            "后台自动同步",
            "约每 15 分钟检查，系统可能延迟",
            background,
            remember(preferences, context) {
                { value: Boolean ->
                    background = value
                    preferences.edit().putBoolean("background", value).apply()
                    BackgroundSync.schedule(context)
                }
            },
        )
        // Read during composition and not held in state, so a newly stored status shows only on
        // the next recomposition. With no stored value, the fixed notice appears.
        Text(
            text = preferences.getString("background-status", null) ?: "会话过期后需要重新登录。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SettingsToggle(
    title: String,
    description: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // toggleable makes the whole row the tap target and passes the inverted checked value to
    // onChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight gives the text all remaining width, keeping the switch at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The whole row handles toggling, so the switch itself takes no callback.
        Switch(checked = checked, onCheckedChange = null)
    }
}

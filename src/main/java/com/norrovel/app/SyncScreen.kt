/*
 * Draws the sync page from a SyncCenterState: message, progress bar, counts, last success time, a
 * sync button and the options panel. The button's action comes in as onSync.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * The Sync route: SyncCenterViewModel's state, its sync action (onSync) and the sync options.
 */
@Composable
fun SyncScreen(state: SyncCenterState, onSync: () -> Unit) {
    // The column scrolls so the options panel below stays reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("同步", style = MaterialTheme.typography.headlineSmall)
        Text(state.message)
        if (state.running) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The counts line appears when either count is known; a missing count shows as a dash. For
        // example, notebookCount 3 and noteCount null gives "记事本 3 个 · 笔记 — 条".
        if (state.notebookCount != null || state.noteCount != null) {
            Text("记事本 ${state.notebookCount ?: "—"} 个 · 笔记 ${state.noteCount ?: "—"} 条", style = MaterialTheme.typography.bodyMedium)
        }
        // lastSuccess is treated as epoch milliseconds and formatted in the device's default
        // locale. Null shows the not-yet-synced text.
        Text(
            state.lastSuccess?.let { "上次同步：${DateFormat.getDateTimeInstance().format(Date(it))}" } ?: "尚未同步",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while running, so this button cannot start a second sync during one.
        Button(onSync, Modifier.fillMaxWidth(), enabled = !state.running) { Text("立即同步") }
        // The panel takes no parameters; none of this screen's state reaches it.
        SyncPreferencesPanel()
    }
}

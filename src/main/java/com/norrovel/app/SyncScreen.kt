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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date

/**
 * The Sync route: the state of SyncCenterViewModel, its sync action and the sync options. A run
 * started here that succeeds calls onFinished; a failed one stays with its message.
 */
@Composable
fun SyncScreen(onSyncRequested: () -> Unit, onFinished: () -> Unit, vm: SyncCenterViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Set while a run started here is awaited, with the last success recorded before it.
    var awaiting by remember { mutableStateOf(false) }
    var successBefore by remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(state) {
        if (!awaiting || state.running) return@LaunchedEffect
        awaiting = false
        if (state.lastSuccess != null && state.lastSuccess != successBefore) onFinished()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("同步", style = MaterialTheme.typography.headlineSmall)
        Text(state.message)
        if (state.running) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (state.notebookCount != null || state.noteCount != null) {
            Text("记事本 ${state.notebookCount ?: "—"} 个 · 笔记 ${state.noteCount ?: "—"} 条", style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            state.lastSuccess?.let { "上次同步：${DateFormat.getDateTimeInstance().format(Date(it))}" } ?: "尚未同步",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            {
                successBefore = state.lastSuccess
                awaiting = true
                onSyncRequested()
                vm.refreshReadOnly()
            },
            Modifier.fillMaxWidth(),
            enabled = !state.running,
        ) { Text("立即同步") }
        TextButton(onFinished, Modifier.fillMaxWidth(), enabled = !state.running) { Text("进入笔记") }
        SyncPreferencesPanel()
    }
}

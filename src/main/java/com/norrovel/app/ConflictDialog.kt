/*
 * Shows a dialog for settling a sync conflict on one note: it loads the local row from the
 * database and the server copy through the read repository, previews both, and passes the user's
 * choice with the loaded server note to onResolve. Loading restarts only when id changes. A failed
 * load shows an error and disables all three actions.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ConflictDialog(id: String, db: NorroVelDatabase, onDismiss: () -> Unit, onResolve: (ConflictChoice, RemoteNote) -> Unit) {
    // These are remembered across recompositions and filled only by the effect below, so null
    // means not loaded yet.
    val local = remember { mutableStateOf<NoteEntity?>(null) }
    val remote = remember { mutableStateOf<RemoteNote?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loads the local copy and the server copy off the main thread.
    LaunchedEffect(id) {
        try {
            withContext(Dispatchers.IO) {
                local.value = db.notes().get(id)
                // checkNotNull throws IllegalStateException when the live connection lacks a
                // client, apis or session, so that case also ends in the catch below. If the local
                // read succeeds but this call fails, local stays filled while remote stays null.
                remote.value = NoteStationReadRepository(checkNotNull(LiveConnection.client), checkNotNull(LiveConnection.apis), checkNotNull(LiveConnection.session)).note(id)
            }
        } catch (e: Exception) {
            // Nothing in this dialog clears the error, so the actions stay disabled until id
            // changes.
            error.value = "无法读取服务器版本，请检查连接并重试"
        }
    }
    BrightDialog(
        "处理同步冲突",
        Icons.Outlined.SyncProblem,
        onDismiss,
        body = {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (local.value == null || remote.value == null) {
                Text("正在读取两个版本…")
            } else {
                Text("本地：${local.value!!.title}")
                // The preview is cut to its first 160 characters.
                Text(NoteText.preview(local.value!!.html).take(160), style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                Text("服务器：${remote.value!!.title}")
                Text(NoteText.preview(remote.value!!.html).take(160), style = MaterialTheme.typography.bodySmall)
                Text("保留本地将覆盖服务器正文；保留服务器将放弃本地改动。创建副本会保留双方内容。", style = MaterialTheme.typography.bodySmall)
            }
        },
        actions = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                // The enabled check requires both copies loaded and no error, so remote.value is
                // non-null when this runs.
                Button({ onResolve(ConflictChoice.DUPLICATE_BOTH, remote.value!!) }, enabled = local.value != null && remote.value != null && error.value == null, modifier = Modifier.fillMaxWidth()) { Text("创建副本并同步备用") }
                // The keep buttons check only the server copy, because onResolve receives just the
                // remote note.
                Row { TextButton({ onResolve(ConflictChoice.KEEP_LOCAL, remote.value!!) }, enabled = remote.value != null && error.value == null, modifier = Modifier.weight(1f)) { Text("保留本地版本") }
                TextButton({ onResolve(ConflictChoice.KEEP_REMOTE, remote.value!!) }, enabled = remote.value != null && error.value == null, modifier = Modifier.weight(1f)) { Text("保留服务器版本") } }
            }
        }
    )
}

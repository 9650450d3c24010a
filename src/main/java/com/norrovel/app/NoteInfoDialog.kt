/*
 * Shows a note's details in a BrightDialog with one full-width button that calls onDismiss, the
 * same callback BrightDialog itself receives.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.norrovel.shared.RichNoteDocument
import com.norrovel.shared.SharedNoteListPolicy

/** Where a note lives, its notebook, its sync state and its times. */
@Composable
fun NoteInfoDialog(note: RichNoteDocument, notebook: String?, nas: Boolean, onDismiss: () -> Unit) {
    // A blank title shows the untitled placeholder and a null notebook shows the not-in-a-notebook
    // text. A null syncState reaches statusLabel as an empty string. The time line appears only
    // when noteTimestampMetadata returns non-null.
    BrightDialog("笔记信息", Icons.Outlined.Info, onDismiss, body = {
        Text(note.title.ifBlank { "无标题笔记" }, style = MaterialTheme.typography.titleMedium)
        Text("位置：" + if (nas) "NAS" else "本机")
        Text("记事本：" + (notebook ?: "未放入记事本"))
        Text("状态：" + SharedNoteListPolicy.statusLabel(nas, note.syncState.orEmpty()))
        noteTimestampMetadata(note.created, note.modified)?.let { Text(it) }
    }, actions = {
        Button(onDismiss, Modifier.fillMaxWidth()) { Text("知道了") }
    })
}

/*
 * Shows a dialog that takes a password twice and, if the two entries pass the check, hands it to
 * one of two callbacks chosen by the nas flag. The dialog is then closed. Field text and the error
 * message are remembered per note.id, so they reset when a different note is shown. While busy,
 * both fields and the button are disabled and the dialog cannot be dismissed.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.norrovel.shared.RichNoteDocument

/**
 * 输入并确认 4 到 10 位密码后，按笔记所在位置交给本地或 NAS 加密回调。
 * 密码不做 trim，保留首尾与内部空白。
 */
@Composable
fun NoteEncryptionDialog(
    note: RichNoteDocument,
    nas: Boolean,
    busy: Boolean = false,
    onDismiss: () -> Unit,
    onEncryptLocal: (String) -> Unit,
    onEncryptNas: (String) -> Unit,
) {
    // Keyed on note.id, so the text survives recomposition but clears to empty when the note
    // changes.
    var password by remember(note.id) { mutableStateOf("") }
    var confirmation by remember(note.id) { mutableStateOf("") }
    // Null means no message is shown; only a failed button press sets it, and any edit to either
    // field clears it.
    var error by remember(note.id) { mutableStateOf<String?>(null) }
    BrightDialog(
        "加密笔记",
        Icons.Outlined.Lock,
        onDismiss = onDismiss,
        dismissible = !busy,
        body = {
            Text(
                if (nas) "创建同名加密笔记，核验正文和全部附件后彻底删除原 NAS 笔记。笔记 ID 会变化；不是 DSM 登录密码。"
                else "直接加密当前本地笔记，保存后需要输入此密码才能阅读；忘记密码无法恢复。",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                password,
                { password = it; error = null },
                label = { Text("密码") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(
                confirmation,
                { confirmation = it; error = null },
                label = { Text("确认密码") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        },
        actions = {
            Button({
                // Length counts Kotlin chars, so "abcd" entered twice passes, while "abc" (3) or
                // an 11-char entry fails, as do entries that differ only by a space.
                if (password.length in 4..10 && password == confirmation) {
                    if (nas) onEncryptNas(password) else onEncryptLocal(password)
                    // Runs right after the callback returns, so the click that starts encryption
                    // also closes the dialog.
                    onDismiss()
                } else error = "请检查密码长度和两次输入"
            }, Modifier.fillMaxWidth(), enabled = !busy, content = { Text("加密") })
        },
    )
}

/*
 * Shows a dialog for an encrypted note in one of two modes chosen by initialMode. In "share" mode
 * it decrypts the body with the current password and hands the plain title and body to the system
 * share. In "password" mode it collects a new password twice and re-encrypts the note through
 * EncryptedNoteOperations, using the NAS or local path depending on nas. Password changes go
 * through execute, which runs the work off the main thread, tracks busy and error state, and calls
 * onUpdated and then onDismiss on success.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EncryptedActionsDialog(
    note: NoteEntity,
    db: NorroVelDatabase,
    nas: Boolean,
    password: String,
    initialMode: String,
    onUpdated: (NoteEntity, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The operations object is keyed on db and nas, so it is rebuilt only when one of them
    // changes.
    val operations = remember(db, nas) { EncryptedNoteOperations(context, db, nas) }
    val scope = rememberCoroutineScope()
    // While true, this blocks dismissing the dialog, disables the confirm button and shows the
    // progress bar.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Both password fields live only in this composition and start empty each time the dialog is
    // shown.
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // Runs the work off the main thread, then reports the updated note and closes the dialog.
    fun execute(lock: Boolean = false, work: suspend () -> NoteEntity) {
        // The coroutine belongs to the composition scope, so it is cancelled if the dialog leaves
        // composition.
        scope.launch {
            // The previous error is cleared so that a retry does not keep showing an old failure.
            busy = true; error = null
            try {
                // Only the work runs on the IO dispatcher. onUpdated and onDismiss run back on the
                // launching context.
                val updated = withContext(Dispatchers.IO) { work() }
                onUpdated(updated, lock)
                onDismiss()
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported to the user
                // as a failed operation.
                throw exception
            } catch (exception: Exception) {
                // Messages from IllegalStateException and IllegalArgumentException are shown as
                // they are. Any other exception gets a fixed generic message.
                error = if (exception is IllegalStateException || exception is IllegalArgumentException) {
                    exception.message
                } else {
                    "操作未完成，请检查连接并核对结果"
                }
            } finally {
                // This runs on success, failure and cancellation, so the dialog never stays locked
                // as busy.
                busy = false
            }
        }
    }

    BrightDialog(
        title = if (initialMode == "share") "分享解锁后的正文？" else "修改笔记密码",
        icon = Icons.Outlined.Lock,
        onDismiss = onDismiss,
        dismissible = !busy,
        body = {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (initialMode == "share") {
                Text("将通过系统分享发送明文标题和正文，不含附件。接收方无需笔记密码即可阅读。")
            } else if (initialMode == "password") {
                OutlinedTextField(
                    newPassword,
                    { newPassword = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("新密码，4-10 位") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                OutlinedTextField(
                    confirmPassword,
                    { confirmPassword = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("确认新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                Text(
                    if (nas) {
                        "创建同名新密码副本，核验正文和全部附件后彻底删除旧 NAS 笔记。笔记 ID 会变化；忘记密码无法恢复。"
                    } else {
                        "保存后替换本地笔记密码，内容和附件保留。忘记密码无法恢复。"
                    }
                )
            }
        },
        actions = {
            if (initialMode == "share") {
                // Sharing runs directly in the click handler, not through execute. It never sets
                // busy and never calls onUpdated.
                Button(onClick = {
                    try {
                        // This decrypts with the current password. A decryption failure also lands
                        // in the catch below and shows the share-app error.
                        val plainHtml = EncryptedNoteBody.decrypt(note.html, password)
                        NoteUtilityActions.share(
                            context,
                            RichNoteDocument(note.id, note.title, plainHtml)
                        )
                        onDismiss()
                    } catch (exception: Exception) {
                        error = "无法打开分享，请检查可用应用"
                    }
                }) {
                    Text("分享")
                }
            } else if (initialMode == "password") {
                Button(
                    onClick = {
                        val secret = newPassword
                        execute(true) {
                            if (nas) {
                                operations.changeNasPassword(
                                    note,
                                    password,
                                    secret
                                )
                            } else {
                                operations.changeLocalPassword(
                                    note,
                                    password,
                                    secret
                                )
                            }
                        }
                    },
                    enabled = !busy &&
                        newPassword.length in 4..10 &&
                        newPassword == confirmPassword
                ) {
                    Text("确认")
                }
            }
        }
    )
}

/*
 * Shows a dialog that lists a note's encrypted attachments and runs import, export, upload,
 * download and delete through either a NAS-backed service or a local one, chosen by the nas flag.
 * Imports and exports arrive from the caller as pendingImport and pendingExport. An effect runs
 * them on the IO dispatcher and reports back through onConsumed. Button actions go through
 * execute, which sets busy, runs the work off the main thread and refreshes the local list through
 * reload. One busy flag and one error line are shared by all these paths, so while any action runs
 * the action buttons are disabled.
 */
package com.norrovel.app

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.norrovel.shared.RemoteAttachmentMetadata
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * pendingExport pairs an attachment id, matched against the record ids of this note, with the
 * destination Uri the decrypted bytes are written to.
 */
@Composable
fun EncryptedAttachmentsDialog(note: NoteEntity, db: NorroVelDatabase, password: String, nas: Boolean, pendingImport: Uri?, pendingExport: Pair<String, Uri>?, onConsumed: () -> Unit, onImport: () -> Unit, onExport: (AttachmentEntity) -> Unit, onImported: (AttachmentEntity) -> Unit = {}, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on note id and nas, so a different note or mode builds a new service. A failure while
    // building the NAS service becomes null; every NAS action then fails with the "unavailable"
    // message, and the refresh button stays disabled.
    val attachments = remember(note.id, nas) { if (nas) runCatching { EncryptedAttachments(context, db, note, password) }.getOrNull() else null }
    val localService = remember(note.id, nas) { if (!nas) LocalEncryptedAttachments(context, db, note, password) else null }
    val remote = remember { mutableStateOf<List<RemoteAttachmentMetadata>>(emptyList()) }
    // removing and exporting hold the item whose confirmation dialog is open; null means that
    // dialog is closed.
    val local = remember { mutableStateOf<List<AttachmentEntity>>(emptyList()) }; val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }; val removing = remember { mutableStateOf<AttachmentEntity?>(null) }; val exporting = remember { mutableStateOf<AttachmentEntity?>(null) }; val exportPassword = remember { mutableStateOf("") }; val exportError = remember { mutableStateOf<String?>(null) }
    // Loads the list once on first composition; later reloads happen after each finished action.
    LaunchedEffect(Unit) { reload(db, note, local) }
    // Reruns whenever either pending value changes. If both are set, only the import runs. Because
    // onConsumed sits in finally, it runs on success, failure and cancellation alike.
    LaunchedEffect(pendingImport, pendingExport) {
        if (pendingImport != null || pendingExport != null) {
            busy.value = true
            try {
                var imported: AttachmentEntity? = null
                withContext(Dispatchers.IO) {
                    if (pendingImport != null) {
                        // error() throws IllegalStateException, so its text reaches the error line
                        // through the catch below.
                        imported = if (nas) attachments?.importFile(pendingImport) ?: error("NAS attachment service is unavailable") else localService?.importFile(pendingImport) ?: error("Local attachment service is unavailable")
                    } else {
                        val target = pendingExport!!
                        // first throws if the id is no longer among the note's records, and a null
                        // localRelativePath throws on the !! below; both end in the generic retry
                        // message.
                        val entity = db.attachments().forNote(note.id).first { it.id == target.first }
                        // Only records with a remoteRef export through NAS. Every other record is
                        // decrypted from its local file with the note password, even in NAS mode.
                        if (nas && entity.remoteRef != null) attachments?.exportAttachment(entity, target.second) ?: error("NAS attachment service is unavailable")
                        else EncryptedFiles.exportDecrypted(context, entity.localRelativePath!!, password, target.second)
                    }
                }
                // The list is reloaded before onImported, so the new record is already shown when
                // the callback runs.
                reload(db, note, local)
                imported?.let(onImported)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only IllegalStateException and IllegalArgumentException show their own message;
                // any other failure shows a fixed retry text.
                error.value = if (e is IllegalStateException || e is IllegalArgumentException) e.message else "附件导入或导出未完成，请重试"
            } finally { onConsumed(); busy.value = false }
        }
    }
    // The dialog cannot be dismissed while busy, so an import or export in progress is not cut off
    // by closing it.
    BrightDialog("加密附件", Icons.Outlined.AttachFile, onDismiss, dismissible = !busy.value, body = {
        Text("本机缓存保持加密；笔记密码仅在解锁期间使用。导出明文后，文件不再受笔记密码保护。", style = MaterialTheme.typography.bodySmall)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        local.value.forEach { item -> Text(item.name, style = MaterialTheme.typography.titleSmall); Text(when (item.state) { "encryptedLocal" -> "本机加密附件"; "encryptedPending" -> "密文附件待上传"; "encryptedUploadUnknown" -> "上传结果待核对"; else -> "已加密缓存" }, style = MaterialTheme.typography.bodySmall); Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { if (!SharedAccess.readOnly(note.permission)) TextButton(onClick = { removing.value = item }, enabled = !busy.value) { Text("删除") }; TextButton(onClick = { exportPassword.value = ""; exportError.value = null; exporting.value = item }, enabled = !busy.value) { Text("导出明文") }; if (nas && item.state != "encryptedReady") TextButton(onClick = { if (item.state == "encryptedPending") execute(scope, busy, error, db, note, local) { attachments?.upload(item) ?: error("NAS attachment service is unavailable") } else execute(scope, busy, error, db, note, local) { attachments?.upload(item) ?: error("NAS attachment service is unavailable") } }, enabled = !busy.value && !SharedAccess.readOnly(note.permission)) { Text(if (item.state == "encryptedPending") "上传" else "核对") } } }
        // Remote attachments that already have a local record are not listed again.
        if (nas) { val existing = local.value.mapNotNull { item -> item.remoteRef?.let { runCatching { JSONObject(it).optString("file_id") }.getOrNull() } }.toSet()
            // existing holds the file_id values parsed from local remoteRef JSON; a ref that fails
            // to parse adds nothing. Deleting a remote-only item builds a transient record with no
            // local path, a remoteRef carrying file_id, ref and md5, and state encryptedReady.
            // Because remoteRef is set, the delete dialog takes the NAS branch.
            remote.value.filterNot { it.id in existing }.forEach { item -> Text(item.name); if (!SharedAccess.readOnly(note.permission)) TextButton(onClick = { removing.value = AttachmentEntity("remote-att-${note.id}-${item.id}", note.id, item.name, item.mime, item.size, null, JSONObject().put("file_id", item.id).put("ref", item.ref).put("md5", item.md5).toString(), "encryptedReady") }, enabled = !busy.value) { Text("删除") }; TextButton(onClick = { execute(scope, busy, error, db, note, local) { attachments?.download(item) ?: error("NAS attachment service is unavailable") } }, enabled = !busy.value) { Text("缓存") } }
        } }, actions = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The remote list starts empty and is fetched only when this button is pressed; the
            // assignment happens inside work, on the IO dispatcher.
            if (nas) Button(onClick = { execute(scope, busy, error, db, note, local) { remote.value = attachments?.list() ?: error("NAS attachment service is unavailable") } }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && attachments != null) { Text("刷新 NAS 附件") }
            // Import needs a built service and write permission; choosing the file is left to
            // onImport, whose result comes back as pendingImport.
            TextButton(onClick = onImport, enabled = !busy.value && (attachments != null || localService != null) && !SharedAccess.readOnly(note.permission)) { Text("导入附件") }
        }
    })
    // NAS deletion is chosen in NAS mode for records with a remoteRef or an unknown upload result.
    // For example, an encryptedPending record without a remoteRef takes the local branch even when
    // nas is true. The confirmation closes before the work starts.
    removing.value?.let { item -> val remove = nas && (item.remoteRef != null || item.state == "encryptedUploadUnknown"); BrightDialog(if (remove) "删除 NAS 附件？" else "删除本机附件？", Icons.Outlined.AttachFile, onDismiss = { removing.value = null }, body = { Text(item.name); Text(if (remove) "将删除 NAS 附件、正文中的对应引用及本机缓存，无法撤销。" else "将删除本机附件文件和记录，无法撤销。") }, actions = { OutlinedButton(onClick = { removing.value = null }) { Text("取消") }; Button(onClick = { removing.value = null; execute(scope, busy, error, db, note, local) {
        // The NAS branch fails at once with the "unavailable" message when the NAS service was not
        // built.
        if (remove) deleteEncryptedAttachment(true, context, db, item, password, attachments ?: error("NAS attachment service is unavailable"), remote, note, nas) else {
            // The removed body text must match the attachment line exactly, e.g. name "a.pdf" and
            // size 1200 give "\na.pdf (1200 bytes)\n". It is looked for in the stored note's
            // decrypted text, which is encrypted again as it was; if the text lacks it, the note
            // is left unchanged.
            db.attachments().delete(item.id); val body = "\n${item.name} (${item.size} bytes)\n"
            // Falls back to the in-memory note when no stored row is found.
            val stored = db.notes().get(note.id) ?: note; val plain = EncryptedNoteBody.decrypt(stored.html, password)
            // Re-encryption keeps the scheme already on the note: LocalEncryption when the stored
            // html starts with its PREFIX, otherwise EncryptedNoteBody. The existing localModified
            // is passed through.
            if (body in plain) db.notes().updateEncryptedBody(note.id, plain.replace(body, "").let { if (stored.html.startsWith(LocalEncryption.PREFIX)) LocalEncryption.encrypt(it, password) else EncryptedNoteBody.encrypt(it, password) }, stored.localModified)
            // In NAS mode, other records that point at the same local file go back to
            // encryptedPending.
            if (nas) db.attachments().forNote(note.id).forEach { other -> if (other.localRelativePath == item.localRelativePath) db.attachments().updateState(other.id, "encryptedPending") }
            db.attachments().forNote(note.id).forEach { other -> val prefix = "local-encrypted/${note.id}/"; if (other.localRelativePath?.startsWith(prefix) == true && runCatching { JSONObject(other.localRelativePath).optString("ref") }.getOrNull() == item.localRelativePath) db.attachments().delete(other.id) }
            // Runs last, after the record changes above.
            AttachmentFiles.deleteIfUnreferenced(context, item.localRelativePath)
        }
    } }) { Text("删除") } })
    }
    // Plaintext export asks for the note password again. BrightCrypto.verifyStored checks the
    // typed value against the note's stored html. A mismatch throws IllegalStateException, and its
    // message shows under the field. onExport is called only after a match. busy is cleared after
    // either outcome, and dismissing the dialog clears the typed password and the error.
    exporting.value?.let { item ->
        BrightDialog("导出明文附件？", Icons.Outlined.AttachFile, { exporting.value = null; exportPassword.value = ""; exportError.value = null }, dismissible = !busy.value, body = {
            Text("导出的文件可被其他应用读取，不再受笔记密码保护。请再次输入这篇笔记的密码，然后选择保存位置。")
            OutlinedTextField(exportPassword.value, { exportPassword.value = it; exportError.value = null }, label = { Text("笔记密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            exportError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }, actions = {
            Button(onClick = { val typed = exportPassword.value; busy.value = true; exportError.value = null; scope.launch { runCatching { if (!BrightCrypto.verifyStored(typed, note.html)) error("密码不正确") ; onExport(item) }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; exportError.value = if (it is IllegalStateException || it is IllegalArgumentException) it.message else "导出密码校验未完成，请重试" }.also { busy.value = false } } }, modifier = Modifier.fillMaxWidth(), enabled = exportPassword.value.isNotEmpty() && !busy.value) { Text("选择保存位置") }
        })
    }
}
/**
 * Queries on the IO dispatcher and keeps only records whose state starts with "encrypted", such as
 * encryptedLocal, encryptedPending, encryptedUploadUnknown or encryptedReady; records in any other
 * state are not listed.
 */
private suspend fun reload(db: NorroVelDatabase, note: NoteEntity, value: MutableState<List<AttachmentEntity>>) { value.value = withContext(Dispatchers.IO) { db.attachments().forNote(note.id).filter { it.state.startsWith("encrypted") } } }
/**
 * Clears the previous error before each action. reload runs only when work succeeds, so a failed
 * action leaves the shown list unchanged. Cancellation is rethrown, and finally clears busy in
 * every case.
 */
private fun execute(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, db: NorroVelDatabase, note: NoteEntity, local: MutableState<List<AttachmentEntity>>, work: suspend () -> Unit) { scope.launch { busy.value = true; error.value = null; try { withContext(Dispatchers.IO) { work() }; reload(db, note, local) } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = if (e is IllegalStateException || e is IllegalArgumentException) e.message else "附件操作未完成，请检查连接后核对" } finally { busy.value = false } } }

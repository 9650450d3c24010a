/*
 * Shows a dialog that lists a note's attachments with open, upload, download, cancel and delete
 * actions, and adds new ones from the system picker, camera, video capture, audio recorder or
 * document scanner. Write access is checked once through requireAttachmentWrite, and every write
 * action stays hidden until that check confirms it. Each external activity launch holds an
 * ExternalActivityGate token, opened by beginExternal and closed by endExternal. Camera targets
 * are kept in saveable state so the result callback can still import or delete the file after the
 * panel is recreated. Background work runs through import or runTransfer, which share a busy flag
 * that disables buttons and blocks dismissal, and an error text; a non-null initialInsert makes
 * the panel a one-shot inserter that launches its source once and dismisses itself afterwards.
 */
package com.norrovel.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.NoteAccessPolicy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the note and fails when it cannot accept attachment writes. */
internal suspend fun requireAttachmentWrite(
    db: NorroVelDatabase,
    noteId: String,
    remote: Boolean
): NoteEntity {
    // error throws IllegalStateException, so a deleted note fails the same way as a read-only one,
    // and the panel treats both as not writable.
    val note = db.notes().get(noteId) ?: error("笔记已删除")
    // The notebook is looked up only when the note has a parent; otherwise a null permission is
    // passed to SharedAccess.readOnly.
    val notebook = note.parentId?.let { db.metadata().notebook(it) }
    // NoteAccessPolicy decides from the remote flag, sync state and the note and notebook
    // permission flags whether the note is read-only.
    if (NoteAccessPolicy.readOnly(
            remote, note.syncState,
            SharedAccess.readOnly(note.permission),
            SharedAccess.readOnly(notebook?.permission)
        )
    ) error("此共享笔记为只读")
    return note
}

@Composable
fun AttachmentPanel(
    noteId: String,
    db: NorroVelDatabase,
    remote: Boolean = false,
    initialInsert: EditorInsert? = null,
    onImported: (List<AttachmentEntity>) -> Unit = {},
    onDeleted: (NoteEntity) -> Unit = {},
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val attachments by db.attachments().observeForNote(noteId).collectAsState(emptyList())
    // All transfer records are observed, then matched to each attachment by attachmentId below.
    val transfers by db.transfers().observe().collectAsState(emptyList())
    // Null while permissions are loading; false when the note cannot accept attachment writes.
    val writeState = produceState<Boolean?>(null, noteId, remote) {
        // Cancellation is rethrown so leaving composition stops the producer; only
        // IllegalStateException maps to false, and other exceptions are not caught here.
        value = try {
            requireAttachmentWrite(db, noteId, remote)
            true
        } catch (err: CancellationException) {
            throw err
        } catch (_: IllegalStateException) { false }
    }
    // A null (still loading) state also counts as read-only, so write buttons appear only after
    // the check returns true.
    val readOnly = writeState.value != true
    val attachmentBusy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<AttachmentEntity?>(null) }
    val recording = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    // Holds the gate token only while an external picker or capture activity is open.
    val selectionGate = remember { mutableStateOf<ExternalActivityGate.Token?>(null) }
    // Persist the pending capture file identity through save/restore.
    val cameraUri = rememberSaveable(noteId) { mutableStateOf<String?>(null) }
    val cameraPath = rememberSaveable(noteId) { mutableStateOf<String?>(null) }

    // Closing and clearing together keeps this safe to call repeatedly, including from several
    // result paths.
    fun endExternal() {
        selectionGate.value?.close()
        selectionGate.value = null
    }
    fun beginExternal() {
        // Any earlier token is closed first, so at most one is held at a time.
        endExternal()
        selectionGate.value = ExternalActivityGate.begin()
    }
    // Releases a still-open token when the panel leaves composition.
    DisposableEffect(Unit) { onDispose { endExternal() } }

    // The busy flag is set before launching so buttons disable at once; temporaryPath, such as a
    // capture or scan file, is deleted in finally whether the import succeeds or fails.
    fun import(uris: List<android.net.Uri>, temporaryPath: String? = null) {
        attachmentBusy.value = true
        scope.launch {
            try {
                val imported = withContext(Dispatchers.IO) {
                    // ImportAttachments is invoked with the IO coroutine scope as its argument.
                    ImportAttachments(db, noteId, remote, uris, context)(this)
                }
                onImported(imported)
                // In insert mode the panel closes only when something was imported; an empty
                // result leaves it open.
                if (initialInsert != null && imported.isNotEmpty()) onDismiss()
            } catch (err: CancellationException) { throw err
            } catch (err: Exception) {
                // Argument and state errors show their own message; any other failure shows a
                // fixed generic message.
                error.value = if (err is IllegalArgumentException || err is IllegalStateException)
                    err.message else "附件保存失败，请重新选择文件重试"
            } finally {
                CaptureFiles.delete(context, temporaryPath)
                attachmentBusy.value = false
            }
        }
    }
    // The saved URI and path are cleared before importing, so a repeated result cannot reuse them;
    // on failure the empty capture file is deleted and insert mode closes the panel.
    fun finishCapture(success: Boolean) {
        endExternal()
        val uri = cameraUri.value?.let(Uri::parse); val path = cameraPath.value
        cameraUri.value = null; cameraPath.value = null
        if (success && uri != null) import(listOf(uri), path)
        else { CaptureFiles.delete(context, path); if (initialInsert != null) onDismiss() }
    }
    fun runTransfer(block: suspend () -> Unit) {
        attachmentBusy.value = true
        // Unlike import, this clears any previous error before starting.
        error.value = null
        scope.launch {
            try { withContext(Dispatchers.IO) { block() } }
            catch (err: CancellationException) { throw err }
            catch (err: Exception) {
                val precise = err is IllegalArgumentException || err is IllegalStateException
                error.value = if (precise) err.message else "传输未完成，请检查网络并重试"
            } finally { attachmentBusy.value = false }
        }
    }
    fun launchPicker(
        picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
        type: String,
        failure: String
    ) {
        error.value = null; beginExternal()
        // If the launch throws, the gate is released and the failure text is shown instead.
        if (runCatching { picker.launch(arrayOf(type)) }.isFailure) { endExternal(); error.value = failure }
    }
    fun launchCapture(suffix: String, launch: (Uri) -> Unit, failure: String) {
        error.value = null
        // The target file is created first; if that fails nothing is saved and no gate is opened.
        val capture = runCatching { CaptureFiles.create(context, suffix) }.getOrNull()
        if (capture == null) { error.value = failure; return }
        // The capture identity is saved before launching so finishCapture can find it after
        // recreation.
        cameraUri.value = capture.uri.toString(); cameraPath.value = capture.path
        beginExternal()
        // A failed launch undoes every earlier step: gate, file and saved identity.
        if (runCatching { launch(capture.uri) }.isFailure) {
            endExternal(); CaptureFiles.delete(context, capture.path)
            cameraUri.value = null; cameraPath.value = null; error.value = failure
        }
    }

    LaunchedEffect(noteId) {
        // For a remote note opened without an insert, attachments are refreshed from the NAS once
        // per noteId.
        if (remote && initialInsert == null) runTransfer { refreshNasAttachments(context, db, noteId) }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        endExternal()
        // An empty result means the user cancelled; only insert mode closes the panel then.
        if (uris.isEmpty()) { if (initialInsert != null) onDismiss() }
        else if (initialInsert == EditorInsert.IMAGE && uris.size > 10) {
            // For an image insert, 12 selected images produce this error and nothing is imported.
            error.value = "一次最多选择 10 张图片"
        } else {
            // Non-batch inserts accept only the first picker item.
            val selected = if (initialInsert == null || initialInsert == EditorInsert.IMAGE) uris
                else listOf(uris.first())
            import(selected)
        }
    }
    val cameraPicker = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { finishCapture(it) }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { finishCapture(it) }
    val writable = writeState.value
    // Saved with the capture identity, so a recreated panel does not start its insert again.
    val insertStarted = rememberSaveable(noteId, initialInsert) { mutableStateOf(false) }
    // Reruns when writable changes from null to true; insertStarted stops a second launch on rerun
    // or after recreation.
    LaunchedEffect(initialInsert, writable) {
        if (initialInsert != null && (writable != true || insertStarted.value)) return@LaunchedEffect
        insertStarted.value = true
        when (initialInsert) {
            EditorInsert.IMAGE -> launchPicker(picker, "image/*", "无法打开相册，请检查系统文件选择器")
            EditorInsert.FILE -> launchPicker(picker, "*/*", "无法打开文件选择器")
            EditorInsert.VIDEO -> launchPicker(picker, "video/*", "无法打开视频选择器")
            EditorInsert.CAMERA -> launchCapture(".jpg", { cameraPicker.launch(it) }, "无法启动相机，请检查相机是否可用")
            // Scan and audio open in-app dialogs below rather than an external activity, so no
            // gate is taken.
            EditorInsert.SCAN -> scanning.value = true
            EditorInsert.AUDIO -> recording.value = true
            else -> Unit
        }
    }

    BrightDialog(if (remote) "笔记附件" else "本机附件", Icons.Outlined.AttachFile, {
        // Dismissal is ignored while work is running.
        if (!attachmentBusy.value) onDismiss()
    }, body = {
        Text(
            if (remote) "新附件先保存在本机。上传/下载进入队列，按 Wi-Fi 设置自动处理；手动同步可立即处理。单个文件最大 50 MB。"
            else "附件保存在手机，单个文件最大 50 MB。",
            style = MaterialTheme.typography.bodySmall
        )
        if (attachmentBusy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            attachments.forEach { item ->
                Column(Modifier.fillMaxWidth()) {
                    // Only the first transfer record for this attachment is shown and used for
                    // button states.
                    val task = transfers.firstOrNull { it.attachmentId == item.id }
                    TextButton({
                        // A false return from AttachmentFiles.open means the file could not be
                        // opened.
                        if (!AttachmentFiles.open(context, item)) error.value = "无法打开附件，请检查文件或安装支持此类型的应用"
                    }, Modifier.fillMaxWidth(), enabled = !attachmentBusy.value) {
                        Text(item.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    if (task != null) {
                        Text(
                            AttachmentTransferPolicy.label(task),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        if (remote) {
                            // A file still in `uploadUnknown`/`uploading` needs its upload checked.
                            val uploaded = item.remoteRef != null &&
                                item.state !in setOf("uploadUnknown", "uploading")
                            // Download is offered only for an uploaded item that has no local copy
                            // or is in the failed state.
                            if (uploaded) {
                                if (item.localRelativePath == null || item.state == "failed") {
                                    // Disabled while a transfer is queued or running; with no
                                    // task, task?.state is null, which is not in the set, so the
                                    // button stays enabled.
                                    TextButton({
                                        runTransfer { EnqueueDownloadTransfer(context, db, item)() }
                                    }, enabled = !attachmentBusy.value && task?.state !in setOf("queued", "running")) {
                                        Text("下载")
                                    }
                                }
                            } else if (!readOnly) {
                                // For items not yet confirmed uploaded, the label changes when the
                                // state says an upload may already be in progress and needs
                                // checking.
                                TextButton({
                                    runTransfer { enqueueUpload(context, db, item) }
                                }, enabled = !attachmentBusy.value && task?.state !in setOf("queued", "running")) {
                                    Text(if (item.state in setOf("uploadUnknown", "uploading")) "核对上传" else "上传")
                                }
                            }
                        }
                        // Cancelling removes the transfer record, but not while it is running.
                        if (task != null) TextButton({
                            runTransfer { DeleteTransferRecord(db, task)() }
                        }, enabled = !attachmentBusy.value && task.state != "running") { Text("取消") }
                        // Delete only sets the target, which opens the confirmation dialog below;
                        // it is blocked during a running transfer.
                        if (!readOnly) TextButton(
                            { deleteTarget.value = item },
                            enabled = !attachmentBusy.value &&
                                task?.state != "running"
                        ) { Text("删除") }
                    }
                    HorizontalDivider()
                }
            }
        }
        if (remote && !readOnly) {
            // Manual NAS sync is offered only for writable remote notes.
            TextButton({
                runTransfer { refreshNasAttachments(context, db, noteId) }
            }, Modifier.fillMaxWidth(), enabled = !attachmentBusy.value) { Text("从 NAS 同步") }
        }
        if (!readOnly) FlowRow {
            TextButton({
                launchCapture(".jpg", { cameraPicker.launch(it) }, "无法启动相机")
            }, enabled = !attachmentBusy.value) { Text("拍照") }
            TextButton({
                launchCapture(".mp4", { videoPicker.launch(it) }, "无法启动录像")
            }, enabled = !attachmentBusy.value) { Text("录像") }
            TextButton({ recording.value = true }, enabled = !attachmentBusy.value) { Text("录音") }
        }
    }) {
        if (!readOnly) Button(
            { launchPicker(picker, "*/*", "无法打开文件选择器") },
            Modifier.fillMaxWidth(), enabled = !attachmentBusy.value
        ) { Text("添加附件") }
    }

    // Recordings are saved through RecordedAttachment.save with the remote flag, and the saved
    // item is reported as a one-item import.
    if (recording.value) RecordingDialog(
        noteId, db, saveFile = { file -> RecordedAttachment.save(context, db, noteId, file, remote) },
        onSaved = { saved -> onImported(listOf(saved)) },
        onDismiss = { recording.value = false; if (initialInsert != null) onDismiss() }
    )
    if (scanning.value) DocumentScanDialog(
        onScanned = { uri, path -> scanning.value = false; import(listOf(uri), path) },
        onDismiss = { scanning.value = false; if (initialInsert != null) onDismiss() }
    )

    deleteTarget.value?.let { item ->
        val remoteDelete = remote && (
            item.remoteRef != null || item.state in setOf("uploadUnknown", "uploading")
        )
        BrightDialog(
            if (remoteDelete) "删除 NAS 附件？" else "删除本机附件？",
            Icons.Outlined.AttachFile,
            { deleteTarget.value = null }, body = {
                Text(item.name)
                Text(
                    if (remoteDelete)
                        "将删除 NAS 附件、正文中的对应引用及本机缓存，无法撤销。"
                    else "将删除本机附件文件和记录，无法撤销。",
                    style = MaterialTheme.typography.bodySmall
                )
            }) {
            OutlinedButton({ deleteTarget.value = null }, Modifier.weight(1f)) { Text("取消") }
            Button({
                // The target is cleared first so the confirmation closes before the deletion runs.
                deleteTarget.value = null
                runTransfer {
                    // Both branches call removeAttachment and differ only in the first argument,
                    // which marks a remote deletion.
                    if (remoteDelete)
                        removeAttachment(true, context, db, item, noteId, onDeleted, remote)
                    else removeAttachment(false, context, db, item, noteId, onDeleted, remote)
                }
            }, Modifier.weight(1f)) { Text("删除") }
        }
    }
}

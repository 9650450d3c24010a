/*
 * Runs a dialog that records an audio clip for a note, lets the user preview it, and stores it as
 * an attachment only when Save is pressed. All state is held in remembered Compose values, and the
 * local functions change it in response to buttons, the permission result, lifecycle events and
 * recorder callbacks. A recording starts only while the lifecycle is RESUMED: a grant that arrives
 * earlier sets pendingStart, and the ON_RESUME observer starts the recording later. ON_STOP ends
 * both recording and playback. Saving runs saveRecording in a coroutine, and disposal calls
 * recorder.discard() unless saveDone was set first.
 */
package com.norrovel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 录音流程弹窗：开始/暂停/继续/停止录制，录完可立即试听，点击「保存」才持久保存并回调返回。
 */
@Composable
fun RecordingDialog(
    noteId: String,
    db: NorroVelDatabase,
    saveFile: (suspend (File) -> AttachmentEntity)? = null,
    onSaved: (AttachmentEntity) -> Unit = {},
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val recorder = remember { VoiceRecorder(context) }
    val scope = rememberCoroutineScope()
    var recording by remember { mutableStateOf(false) }
    var paused by remember { mutableStateOf(false) }
    var accumulatedMs by remember { mutableLongStateOf(0L) } // 已录时长（仅「暂停/结束」时更新）
    var hasClip by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Non-null only while a preview is playing; the preview button label and togglePreview both
    // read this to choose between starting and stopping.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var saveDone by remember { mutableStateOf(false) }
    // Decides whether confirming the discard prompt also closes the dialog: dismiss() sets it
    // true, while the re-record button sets it false so only the clip is reset.
    var dismissPending by remember { mutableStateOf(true) }
    var showDiscard by remember { mutableStateOf(false) }
    var elapsedSec by remember { mutableLongStateOf(0L) }
    // Shifted back by accumulatedMs on resume so that now minus startedAt always gives the total
    // recorded time, excluding pauses.
    var startedAt by remember { mutableLongStateOf(0L) } // 当前段开始的计时基准
    var pendingStart by remember { mutableStateOf(false) }
    // Held from the moment the permission request is launched until its result arrives or the
    // dialog is disposed; every path that clears it closes it through endPermission.
    var permissionToken by remember { mutableStateOf<ExternalActivityGate.Token?>(null) }

    fun endPermission() {
        permissionToken?.close()
        permissionToken = null
    }

    fun stopPlayback() {
        player?.release()
        player = null
    }

    // When already paused, the pause step has already stored accumulatedMs, so it is not
    // recomputed here; otherwise the paused gap would be counted. A null result from
    // recorder.stop() counts as no usable clip.
    fun stopRecording() {
        if (recording) {
            if (!paused) {
                accumulatedMs = SystemClock.elapsedRealtime() - startedAt
                elapsedSec = accumulatedMs / 1000
            }
            recording = false
            paused = false
            hasClip = recorder.stop() != null
            if (!hasClip) errorMessage = "录音过短或被中断，请重新录制"
        }
    }

    fun startRecording() {
        // Returns without touching pendingStart, so a start deferred by the permission flow stays
        // pending until ON_RESUME.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        pendingStart = false
        errorMessage = null
        stopPlayback()
        hasClip = false
        // The flags are set only after recorder.start succeeds, so a throwing start leaves
        // recording false and only the error shown.
        try {
            recorder.start(onLimit = ::stopRecording, onError = {
                stopRecording()
                errorMessage = "录音被中断，请试听后决定是否保存"
            })
            // The counters reset here because each start begins a new clip; hasClip was already
            // cleared above.
            startedAt = SystemClock.elapsedRealtime()
            accumulatedMs = 0L
            elapsedSec = 0L
            paused = false
            recording = true
        } catch (_: Exception) {
            errorMessage = "无法开始录音，请检查麦克风权限或是否被其他应用占用"
        }
    }

    // Closes the token first on every outcome. A grant received while not RESUMED is deferred
    // through pendingStart rather than dropped.
    fun onPermissionResult(granted: Boolean) {
        endPermission()
        if (!granted) {
            pendingStart = false
            errorMessage = "需要麦克风权限才能录音，可在系统设置中授权；也可以直接导入音频文件"
        } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            startRecording()
        } else {
            pendingStart = true
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::onPermissionResult
    )

    // Restarts whenever recording or paused changes, so the loop is cancelled on pause or stop and
    // the on-screen seconds are refreshed about four times a second while recording runs.
    LaunchedEffect(recording, paused) {
        while (recording && !paused) {
            elapsedSec = (SystemClock.elapsedRealtime() - startedAt) / 1000
            delay(250)
        }
    }

    // ON_STOP stops recording (keeping whatever was captured as a clip) and releases the preview
    // player. The pending start is consumed on ON_RESUME.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && pendingStart) {
                pendingStart = false
                startRecording()
            }
            if (event == Lifecycle.Event.ON_STOP) {
                stopRecording()
                stopPlayback()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Skipped after a successful save because saveRecording calls markSaved before
            // onDismiss, and that dismiss is what disposes this effect.
            if (!saveDone) recorder.discard()
            pendingStart = false
            endPermission()
            player?.release()
            busy = false
        }
    }

    fun dismiss() {
        // Closing is blocked while a save is in progress; otherwise it closes directly when there
        // is nothing to lose, and asks for confirmation when there is.
        if (busy) return
        if (!recording && !hasClip) onDismiss() else { dismissPending = true; showDiscard = true }
    }

    fun togglePause() {
        try {
            if (paused) {
                recorder.resume()
                // Example: start at 10,000 ms and pause at 25,000 gives accumulatedMs 15,000.
                // Resuming at 40,000 sets startedAt to 25,000, so at 43,000 the ticker shows 18 s.
                startedAt = SystemClock.elapsedRealtime() - accumulatedMs
                paused = false
            } else {
                recorder.pause()
                accumulatedMs = SystemClock.elapsedRealtime() - startedAt
                elapsedSec = accumulatedMs / 1000
                paused = true
            }
        } catch (_: Exception) {
            // A failed pause or resume falls back to stopping, so the audio captured so far can
            // still be previewed.
            stopRecording()
            errorMessage = "暂停或继续录音失败，请试听后决定是否保存。"
        }
    }

    fun startOrRequestPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startRecording()
        } else {
            // Closes any earlier token before opening a new one, so at most one is held at a time.
            endPermission()
            permissionToken = ExternalActivityGate.begin()
            // If launching throws, no result callback will come, so the token is closed here.
            runCatching { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
                .onFailure {
                    endPermission()
                    errorMessage = "无法申请麦克风权限，请在系统设置中为 Bright Note 开启麦克风权限"
                }
        }
    }

    fun togglePreview() {
        val current = player
        if (current != null) {
            stopPlayback()
        } else {
            val mp = MediaPlayer()
            try {
                // A null recorder.file throws inside the try, so the player is released and the
                // error is shown.
                mp.setDataSource(checkNotNull(recorder.file).absolutePath)
                mp.prepare()
                mp.setOnCompletionListener { stopPlayback() }
                mp.setOnErrorListener { _, _, _ ->
                    stopPlayback()
                    errorMessage = "无法播放录音，请重新录制"
                    // Returning true marks the error as handled by this listener.
                    true
                }
                // Assigned before start() so the completion listener's stopPlayback finds and
                // releases this player.
                player = mp
                mp.start()
            } catch (_: Exception) {
                mp.release()
                player = null
                errorMessage = "无法播放录音，请重新录制"
            }
        }
    }

    // [保存] 停掉试听、进入忙碌状态并清除错误，再在协程中保存录音。
    fun saveClick() {
        stopPlayback()
        busy = true
        errorMessage = null
        // busy stays true until saveRecording's finally block clears it, which disables the
        // buttons and the dismiss path.
        scope.launch {
            saveRecording(recorder, onSaved, onDismiss, saveFile, context, db, noteId,
                { hasClip = it }, { errorMessage = it }, { busy = it }, { saveDone = true })
        }
    }

    // Minutes and seconds are split from elapsedSec. For example, 125 becomes 02:05.
    val durationText = when {
        recording -> {
            val tag = if (paused) "录音已暂停" else "正在录音"
            "$tag · %02d:%02d".format(elapsedSec / 60, elapsedSec % 60)
        }
        !hasClip -> "记下此刻的声音"
        else -> "录音已就绪 · %02d:%02d".format(elapsedSec / 60, elapsedSec % 60)
    }

    BrightDialog(
        title = "录音附件",
        icon = Icons.Outlined.Mic,
        onDismiss = ::dismiss,
        dismissible = !busy,
        body = {
            Text(text = durationText, style = MaterialTheme.typography.titleMedium)
            Text(
                "仅用于录制你保存的笔记附件，点击开始时申请麦克风权限，拒绝不影响普通记事。最长 20 分钟。离开应用会停止录音；插入笔记后可在阅读页播放；点击笔记保存时会上传 NAS 附件。",
                style = MaterialTheme.typography.bodySmall,
            )
            errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            FlowRow {
                // While recording, only pause and stop are offered. With no clip, only start is
                // offered. With a clip, preview and re-record are offered.
                if (recording) {
                    TextButton(onClick = ::togglePause) {
                        Text(if (paused) "继续录音" else "暂停录音")
                    }
                    TextButton(
                        onClick = ::stopRecording,
                        content = { Icon(Icons.Filled.Stop, null); Spacer(Modifier.width(6.dp)); Text("停止录音") },
                    )
                } else if (!hasClip) {
                    TextButton(
                        onClick = ::startOrRequestPermission,
                        enabled = !busy,
                        content = { Icon(Icons.Outlined.Mic, null); Spacer(Modifier.width(6.dp)); Text("开始录音") },
                    )
                }
                if (hasClip) {
                    TextButton(onClick = ::togglePreview, enabled = !busy) {
                        Text(if (player == null) "试听" else "停止试听")
                    }
                    TextButton(
                        onClick = { dismissPending = false; showDiscard = true },
                        enabled = !busy,
                        content = { Icon(Icons.Outlined.Delete, null); Spacer(Modifier.width(6.dp)); Text("重录") },
                    )
                }
            }
        },
        actions = {
            OutlinedButton(
                onClick = ::dismiss,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                content = { Text("取消") },
            )
            Button(
                onClick = ::saveClick,
                modifier = Modifier.weight(1f),
                enabled = hasClip && !busy,
                content = { Text("保存") },
            )
        },
    )

    // Confirming deletes the clip and resets all counters. The whole dialog closes only when the
    // prompt came from dismiss() rather than from re-record.
    if (showDiscard) BrightDialog(
        title = "放弃当前录音？",
        icon = Icons.Outlined.Mic,
        onDismiss = { showDiscard = false },
        body = { Text("已录制的录音尚未插入笔记。") },
        actions = {
            OutlinedButton(
                onClick = { showDiscard = false },
                modifier = Modifier.weight(1f),
                content = { Text("继续录制") },
            )
            Button(
                onClick = {
                    showDiscard = false
                    stopPlayback()
                    recorder.discard()
                    recording = false
                    paused = false
                    hasClip = false
                    elapsedSec = 0L
                    accumulatedMs = 0L
                    if (dismissPending) onDismiss()
                },
                modifier = Modifier.weight(1f),
                content = { Text("确定放弃") },
            )
        },
    )
}

/**
 * 保存录音：有 [saveFile] 时由其生成附件，否则在本地生成附件；成功后回调 [onSaved] 并关闭弹窗，
 * 失败时保留弹窗并显示错误，结束后解除忙碌状态。
 */
private suspend fun saveRecording(
    recorder: VoiceRecorder,
    onSaved: (AttachmentEntity) -> Unit,
    onDismiss: () -> Unit,
    saveFile: (suspend (File) -> AttachmentEntity)?,
    context: Context,
    db: NorroVelDatabase,
    noteId: String,
    setClip: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setBusy: (Boolean) -> Unit,
    markSaved: () -> Unit,
) {
    try {
        val file = checkNotNull(recorder.file)
        // The injected saveFile, when given, replaces the local RecordedAttachment path entirely.
        val attachment = if (saveFile != null) saveFile(file) else RecordedAttachment.save(context, db, noteId, file)
        // Must run before onDismiss so that the disposal of the dialog does not discard the file
        // that was just saved.
        markSaved()
        setClip(false)
        onSaved(attachment)
        onDismiss()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a save
        // error; the finally block still clears busy.
        throw e
    } catch (e: Exception) {
        // On failure hasClip stays true and the dialog stays open, so the user can retry Save or
        // discard the clip.
        setError("录音保存失败：${e.message ?: "未知错误"}")
    } finally {
        setBusy(false)
    }
}

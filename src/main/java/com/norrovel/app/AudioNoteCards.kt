/*
 * Shows a player card with play/pause, a seek slider and a time or status line for each audio
 * attachment. Each card keeps its own MediaPlayer, loading job and playback flags in remembered
 * state. The first tap launches loadAndPlayAudio; later taps either pause and give up focus or
 * call play, which requests transient audio focus before starting. Losing focus or the lifecycle
 * reaching ON_STOP pauses playback. While playing, a loop copies the player position into the
 * slider every 250 ms. audioNoteCardFile resolves a recording to a local file, downloading it
 * through NasAttachments when only a remote reference exists.
 */
package com.norrovel.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norrovel.shared.AttachmentPolicy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One player card per audio attachment of the note. [timestamp] is the note's time; when it
 * changes (another version of the note) the cards start over.
 */
@Composable
internal fun AudioNoteCards(attachments: List<AttachmentEntity>, db: NorroVelDatabase, timestamp: Long) {
    // Audio is recognised from both the MIME type and the file name. With no audio at all, nothing
    // is emitted, not even the empty column.
    val audio = attachments.filter { AttachmentPolicy.isAudio(it.mimeType, it.name) }
    if (audio.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // Keying on the attachment id keeps each card's remembered player and state with its
        // attachment when the list is reordered.
        audio.forEach { item -> key(item.id, timestamp) { AudioNoteCard(item, db) } }
    }
}

@Composable
private fun AudioNoteCard(item: AttachmentEntity, db: NorroVelDatabase) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // This is the remembered AudioManager for the context, which every focus request and abandon
    // call goes through.
    val manager = remember(context) { context.getSystemService(AudioManager::class.java) }
    val attributes = remember {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
    // A null player means nothing has been loaded yet; the button's first branch relies on this.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val workState = remember { mutableStateOf<Job?>(null) }
    val durationState = remember { mutableFloatStateOf(0f) }
    val positionState = remember { mutableFloatStateOf(0f) }
    val loadingState = remember { mutableStateOf(false) }
    val playingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // This lambda is recreated on each recomposition but touches only remembered state holders, so
    // the copy captured by the focus listener stays valid. takeIf keeps pause() from reaching a
    // player that is not currently playing.
    val pause = {
        playerState.value?.takeIf { playingState.value }?.pause()
        playingState.value = false
    }
    // Every negative focus change is a loss, including the duckable kind, and each one pauses
    // playback.
    val focus = remember(manager) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
            .build()
    }
    // A stored file gives its length before the first play.
    LaunchedEffect(item.localRelativePath) {
        // The duration is prefilled only when a local file already exists; otherwise it stays 0
        // until a player is loaded.
        AttachmentFiles.localFile(context, item.localRelativePath)?.let { file ->
            val duration = withContext(Dispatchers.IO) { readAudioDuration(file) }
            // The check runs after the IO read, so a read that finishes late does not overwrite
            // the duration once a player exists.
            if (playerState.value == null) durationState.floatValue = duration
        }
    }
    // Leaving the screen pauses; leaving the composition releases the player and the focus.
    DisposableEffect(owner, manager, focus) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { pause(); manager.abandonAudioFocusRequest(focus) }
        }
        owner.lifecycle.addObserver(observer)
        // The lifecycle owner, observer, focus request and the job and player holders are handed
        // to AudioNoteDisposable.
        AudioNoteDisposable(owner, observer, manager, focus, workState, playerState)
    }
    // Keyed on the playing flag, so this effect restarts on each toggle. When the flag is false
    // the loop exits immediately.
    LaunchedEffect(playingState.value) {
        while (playingState.value) {
            playerState.value?.let { positionState.floatValue = it.currentPosition.toFloat() }
            delay(250)
        }
    }
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                enabled = !loadingState.value,
                onClick = {
                    val player = playerState.value
                    when {
                        player == null -> {
                            // Loading disables the button, so a second tap cannot start a second
                            // load while the first is running.
                            loadingState.value = true
                            errorState.value = null
                            // The job is kept in workState, the holder handed to
                            // AudioNoteDisposable.
                            workState.value = scope.launch {
                                loadAndPlayAudio(attributes, context, item, db, playerState, durationState, loadingState, manager, focus, positionState, playingState, errorState)
                            }
                        }
                        // Pausing also abandons focus, so other apps can resume their audio.
                        playingState.value -> { pause(); manager.abandonAudioFocusRequest(focus) }
                        else -> play(manager, focus, playerState, positionState, durationState, playingState, errorState)
                    }
                },
            ) {
                if (playingState.value) Icon(Icons.Filled.Pause, contentDescription = "暂停录音")
                else Icon(Icons.Filled.PlayArrow, contentDescription = "播放录音")
            }
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                // The range's upper bound is at least 1, so an unknown duration of 0 still gives a
                // valid range of 0..1 with the thumb at 0. Seeks are in whole milliseconds.
                Slider(
                    value = positionState.floatValue.coerceIn(0f, durationState.floatValue.coerceAtLeast(1f)),
                    onValueChange = { value ->
                        positionState.floatValue = value
                        playerState.value?.seekTo(value.toInt())
                    },
                    valueRange = 0f..durationState.floatValue.coerceAtLeast(1f),
                    enabled = playerState.value != null && !loadingState.value,
                )
                // An error message takes precedence over the loading text, which takes precedence
                // over the clock.
                Text(
                    errorState.value ?: if (loadingState.value) "正在准备录音…" else "${clock(positionState.floatValue)} / ${clock(durationState.floatValue)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (errorState.value != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Example: 125400 ms gives 125 s and prints "02:05". Minutes do not wrap at an hour, so 3725000 ms
 * prints "62:05". Negative input prints "00:00".
 */
private fun clock(milliseconds: Float): String {
    val seconds = (milliseconds / 1000).toInt().coerceAtLeast(0)
    return "%02d:%02d".format(seconds / 60, seconds % 60)
}

/** The recording's local file; a NAS recording not yet on the phone is downloaded first. */
internal suspend fun audioNoteCardFile(context: Context, item: AttachmentEntity, db: NorroVelDatabase): File {
    // An existing local file is returned without touching the database.
    AttachmentFiles.localFile(context, item.localRelativePath)?.let { return it }
    // With neither a local file nor a remote reference, this throws IllegalStateException with the
    // shown message.
    checkNotNull(item.remoteRef) { "录音文件不存在" }
    withContext(Dispatchers.IO) { NasAttachments(context, db).download(item) }
    // The row is re-read after the download, so the path comes from the database rather than the
    // caller's copy. A row removed in the meantime throws.
    val stored = db.attachments().get(item.id) ?: error("附件已被移除")
    return checkNotNull(AttachmentFiles.localFile(context, stored.localRelativePath)) { "录音下载失败" }
}

/**
 * Starts or resumes the prepared player once audio focus is granted; a finished recording starts
 * again from the beginning.
 */
internal fun play(
    manager: AudioManager,
    focus: AudioFocusRequest,
    playerState: MutableState<MediaPlayer?>,
    positionState: MutableFloatState,
    durationState: MutableFloatState,
    playingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Without a loaded player this does nothing.
    val player = playerState.value ?: return
    // When focus is denied, the player stays paused and only the error text changes.
    if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        errorState.value = "其他应用正在播放声音，请稍后重试。"
        return
    }
    // The duration guard stops an unknown duration of 0 from matching every position. Example: at
    // 30000 of 30000 ms, playback restarts from 0.
    if (durationState.floatValue > 0f && positionState.floatValue >= durationState.floatValue) {
        player.seekTo(0)
        positionState.floatValue = 0f
    }
    player.start()
    playingState.value = true
    errorState.value = null
}

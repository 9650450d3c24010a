package com.norrovel.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
 * One playback card per audio attachment of the note. The cards start afresh when the note's
 * timestamp changes.
 */
@Composable
internal fun AudioNoteCards(attachments: List<AttachmentEntity>, db: NorroVelDatabase, timestamp: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        attachments.filter { AttachmentPolicy.isAudio(it.mimeType, it.name) }.forEach { item ->
            key(item.id, timestamp) { AudioNoteCard(item, db) }
        }
    }
}

@Composable
private fun AudioNoteCard(item: AttachmentEntity, db: NorroVelDatabase) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val manager = remember { context.getSystemService(AudioManager::class.java) }
    val attributes = remember {
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val work = remember { mutableStateOf<Job?>(null) }
    val duration = remember { mutableFloatStateOf(0f) }
    val position = remember { mutableFloatStateOf(0f) }
    val loading = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    fun pause() {
        player.value?.takeIf { playing.value }?.pause()
        playing.value = false
    }
    // Losing focus to another app pauses playback, as does leaving the app.
    val focus = remember {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
            .build()
    }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pause()
                manager.abandonAudioFocusRequest(focus)
            }
        }
        owner.lifecycle.addObserver(observer)
        AudioNoteDisposable(owner, observer, manager, focus, work, player)
    }
    // A file already on the phone shows its length before the first play.
    LaunchedEffect(item.localRelativePath) {
        val file = AttachmentFiles.localFile(context, item.localRelativePath) ?: return@LaunchedEffect
        if (duration.floatValue <= 0f) duration.floatValue = withContext(Dispatchers.IO) { readAudioDuration(file) }
    }
    LaunchedEffect(playing.value) {
        while (playing.value) {
            player.value?.let { position.floatValue = it.currentPosition.toFloat() }
            delay(250)
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (loading.value) {
                    CircularProgressIndicator(Modifier.padding(12.dp))
                } else {
                    IconButton(onClick = {
                        val current = player.value
                        when {
                            playing.value -> {
                                pause()
                                manager.abandonAudioFocusRequest(focus)
                            }
                            current != null -> play(manager, focus, player, position, duration, playing, error)
                            else -> {
                                loading.value = true
                                error.value = null
                                work.value = scope.launch {
                                    loadAndPlayAudio(attributes, context, item, db, player, duration, loading, manager, focus, position, playing, error)
                                }
                            }
                        }
                    }) {
                        Icon(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "暂停" else "播放")
                    }
                }
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "${AttachmentPolicy.audioTime(position.floatValue.toLong())} / ${AttachmentPolicy.audioTime(duration.floatValue.toLong())} · ${AttachmentPolicy.audioSize(item.size)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Slider(
                value = position.floatValue.coerceIn(0f, duration.floatValue.coerceAtLeast(1f)),
                onValueChange = { value ->
                    position.floatValue = value
                    player.value?.seekTo(value.toInt())
                },
                valueRange = 0f..duration.floatValue.coerceAtLeast(1f),
                enabled = player.value != null,
            )
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** The attachment's file on the phone, downloaded from the NAS first when only a remote copy exists. */
internal suspend fun audioNoteCardFile(context: Context, item: AttachmentEntity, db: NorroVelDatabase): File = withContext(Dispatchers.IO) {
    AttachmentFiles.localFile(context, item.localRelativePath)?.let { return@withContext it }
    NasAttachments(context, db).download(item)
    checkNotNull(AttachmentFiles.localFile(context, db.attachments().get(item.id)?.localRelativePath))
}

/**
 * Starts the prepared player once audio focus is granted, from the kept position, or from the
 * beginning when the last play reached the end.
 */
internal fun play(
    manager: AudioManager,
    focus: AudioFocusRequest,
    player: MutableState<MediaPlayer?>,
    position: MutableFloatState,
    duration: MutableFloatState,
    playing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val current = player.value ?: return
    if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        error.value = "暂时无法播放录音，请稍后重试。"
        return
    }
    if (position.floatValue >= duration.floatValue) position.floatValue = 0f
    current.seekTo(position.floatValue.toInt())
    current.start()
    playing.value = true
    error.value = null
}

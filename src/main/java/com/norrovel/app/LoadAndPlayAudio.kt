/*
 * Loads an audio-note attachment into a new MediaPlayer and starts playback once it is prepared.
 * Progress, duration, loading and errors are reported through the Compose states passed in. The
 * player is published to playerState before it is configured, so a disposer or the catch blocks
 * can release it. The prepared, completion and error listeners then drive state asynchronously,
 * and audio focus is abandoned on completion or a player error.
 */
package com.norrovel.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun loadAndPlayAudio(
    attributes: AudioAttributes,
    context: Context,
    item: AttachmentEntity,
    db: NorroVelDatabase,
    playerState: MutableState<MediaPlayer?>,
    durationState: MutableFloatState,
    loadingState: MutableState<Boolean>,
    manager: AudioManager,
    focus: AudioFocusRequest,
    positionState: MutableFloatState,
    playingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    try {
        val file = audioNoteCardFile(context, item, db)
        val player = MediaPlayer().also { playerState.value = it }
        player.setAudioAttributes(attributes)
        player.setOnPreparedListener {
            // Duration is in milliseconds, kept as a Float for the progress state.
            durationState.floatValue = it.duration.toFloat()
            loadingState.value = false
            play(
                manager,
                focus,
                playerState,
                positionState,
                durationState,
                playingState,
                errorState,
            )
        }
        player.setOnCompletionListener {
            playingState.value = false
            // Snaps progress to the end, for example 12,340 ms of 12,340 ms.
            positionState.floatValue = durationState.floatValue
            manager.abandonAudioFocusRequest(focus)
        }
        player.setOnErrorListener { activePlayer, _, _ ->
            loadingState.value = false
            playingState.value = false
            manager.abandonAudioFocusRequest(focus)
            activePlayer.release()
            playerState.value = null
            errorState.value = "无法播放录音。"
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.setDataSource(file.path)
        player.prepareAsync()
    } catch (error: CancellationException) {
        playerState.value?.release()
        playerState.value = null
        loadingState.value = false
        throw error
    } catch (_: Exception) {
        playerState.value?.release()
        playerState.value = null
        loadingState.value = false
        errorState.value = "无法下载或播放录音，请重试。"
    }
}

/*
 * Tears down audio-note playback when its Compose effect leaves composition. It undoes what the
 * effect set up: the lifecycle observer, the running load job, the media player and audio focus.
 */
package com.norrovel.app

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class AudioNoteDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: AudioManager,
    private val focus: AudioFocusRequest,
    private val workState: MutableState<Job?>,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Null-safe: a job or player that never started, or was already cleared, is skipped.
        workState.value?.cancel()
        playerState.value?.release()
        manager.abandonAudioFocusRequest(focus)
    }
}

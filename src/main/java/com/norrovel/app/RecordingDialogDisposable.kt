/*
 * Tears down the recording dialog's state when its Compose effect leaves. It flags disposal,
 * cancels a pending start that was waiting on permission, closes the permission gate token,
 * detaches the lifecycle observer and releases any playback player. Discarding the recording is
 * left to saveRecording while a save is running.
 */
package com.norrovel.app

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RecordingDialogDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val recorder: VoiceRecorder,
    private val disposed: MutableState<Boolean>,
    private val startAfterPermission: MutableState<Boolean>,
    private val permissionToken: MutableState<ExternalActivityGate.Token?>,
    private val player: MutableState<MediaPlayer?>,
    private val saving: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.value = true
        startAfterPermission.value = false
        recordingDialogEndPermission(permissionToken)
        lifecycle.removeObserver(observer)
        recordingDialogStopPlayback(player)
        // While saving is true the recorder stays intact, and saveRecording's finally block checks
        // disposed and discards it once the save ends.
        if (!saving.value) recorder.discard()
    }
}

// Closes the permission screen's gate token, if one is open.
internal fun recordingDialogEndPermission(token: MutableState<ExternalActivityGate.Token?>) {
    token.value?.close()
    token.value = null
}

internal fun recordingDialogStopPlayback(player: MutableState<MediaPlayer?>) {
    player.value?.release()
    player.value = null
}

package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Disposal wrapper for encrypted-note route effects.
 *
 * @param lifecycle route lifecycle to unregister from.
 * @param observer lifecycle observer registered by the caller.
 * @param context app context for cleanup operations.
 * @param db encrypted note database, or null when none is open.
 * @param activeId active encrypted note id.
 * @param externalActivity state tracking external activity.
 * @param externalToken state tracking the current external activity token.
 * @param capturePath state holding the current capture file path.
 */
internal class EncryptedNoteDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val db: NorroVelDatabase?,
    private val activeId: String,
    private val externalActivity: MutableState<*>,
    private val externalToken: MutableState<*>,
    private val capturePath: MutableState<String>,
) : DisposableEffectResult {
    /**
     * Removes the observer, ends external activity, deletes the capture file and schedules attachment cleanup.
     */
    override fun dispose() {
        // Removing the observer first means no lifecycle event can reach it while the remaining
        // cleanup runs.
        lifecycle.removeObserver(observer)
        // External activity is ended before the capture file is deleted.
        endExternal(externalActivity, externalToken)
        // The capture path is read at dispose time, so the file for the latest capture is the one
        // deleted.
        CaptureFiles.delete(context, capturePath.value)
        // With no open database there is nothing to clean; otherwise attachment cleanup is
        // scheduled for later rather than run here.
        db?.let { EncryptedAttachments.cleanupLater(context, it, activeId) }
    }
}

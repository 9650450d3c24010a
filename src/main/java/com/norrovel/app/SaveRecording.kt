/*
 * Saves the finished recording as an attachment, through saveFile when given or
 * RecordedAttachment.save otherwise, then reports it and closes the dialog.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveRecording(
    recorder: VoiceRecorder,
    onSaved: (AttachmentEntity) -> Unit,
    onDismiss: () -> Unit,
    saveFile: (suspend (File) -> AttachmentEntity?)?,
    context: Context,
    db: NorroVelDatabase,
    noteId: String,
    ready: MutableState<Boolean>,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
    disposed: MutableState<Boolean>
) {
    try {
        val file = checkNotNull(recorder.file)
        // NonCancellable lets a write that has started run to completion even if the caller is
        // cancelled.
        val saved = withContext(Dispatchers.IO + NonCancellable) {
            saveFile?.invoke(file) ?: RecordedAttachment.save(context, db, noteId, file)
        }
        recorder.discard()
        ready.value = false
        onSaved(saved)
        onDismiss()
    } catch (error: CancellationException) {
        recorder.discard()
        throw error
    } catch (_: Exception) {
        error.value = "录音保存失败，请重试；当前录音仍保留"
    } finally {
        saving.value = false
        // dispose skips discarding while saving is true, so a dialog closed mid-save has its
        // recording discarded here.
        if (disposed.value) {
            recorder.discard()
        }
    }
}

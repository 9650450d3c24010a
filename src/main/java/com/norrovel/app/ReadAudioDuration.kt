/*
 * Reads a file's duration metadata in milliseconds, giving 0f when it is missing, non-numeric or
 * unreadable; the retriever is released in every case.
 */
package com.norrovel.app

import android.media.MediaMetadataRetriever
import java.io.File

internal suspend fun readAudioDuration(file: File): Float {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.path)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toFloatOrNull() ?: 0f
    } catch (_: Exception) {
        0f
    } finally {
        retriever.release()
    }
}

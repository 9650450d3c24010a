/*
 * Records microphone audio to an AAC file in a capture folder under the app cache, one session at
 * a time. start creates the file and starts a MediaRecorder kept in recorder; pause and resume
 * need that active session. stop releases it and keeps the file only if it holds data, and discard
 * also deletes it. Callbacks report the duration or size limit and recorder errors.
 */
package com.norrovel.app

import android.content.Context
import android.media.MediaRecorder
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    var file: File? = null
        private set

    fun start(onLimit: () -> Unit, onError: () -> Unit) {
        // Throws IllegalStateException while a session runs; discard then removes any file kept
        // from an earlier stop.
        check(recorder == null)
        discard()
        val directory = File(context.cacheDir, "capture").apply { mkdirs() }
        check(directory.isDirectory)
        val output = File.createTempFile("录音-", ".m4a", directory)
        file = output
        val media = MediaRecorder()
        try {
            media.setAudioSource(MediaRecorder.AudioSource.MIC)
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            media.setAudioSamplingRate(44_100)
            media.setAudioEncodingBitRate(128_000)
            media.setOutputFile(output.absolutePath)
            // 20 * 60 * 1000 ms is 20 minutes; the size cap below is 51,380,224 bytes.
            media.setMaxDuration(20 * 60 * 1000)
            media.setMaxFileSize(49L * 1024L * 1024L)
            media.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) {
                    onLimit()
                }
            }
            media.setOnErrorListener { _, _, _ -> onError() }
            media.prepare()
            media.start()
            recorder = media
        } catch (error: Exception) {
            media.release()
            output.delete()
            file = null
            throw error
        }
    }

    fun pause() = checkNotNull(recorder).pause()
    fun resume() = checkNotNull(recorder).resume()

    fun stop(): File? {
        val media = recorder ?: return file
        // Cleared first, so there is no session afterwards whatever stop does.
        recorder = null
        try {
            media.stop()
        } catch (_: Exception) {
            file?.delete()
            file = null
        } finally {
            runCatching { media.reset() }
            media.release()
        }
        // A missing or zero-length file is deleted and null returned; otherwise file stays set
        // until discard or the next start.
        return file?.takeIf { it.isFile && it.length() > 0 } ?: run {
            file?.delete()
            file = null
            null
        }
    }

    fun discard() {
        // Without a session stop just returns the current file.
        stop()
        file?.delete()
        file = null
    }
}

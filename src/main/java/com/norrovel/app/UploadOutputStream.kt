/*
 * Before each write, checks that the coroutine job is still active and runs the attachments guard,
 * then forwards the bytes.
 */
package com.norrovel.app

import java.io.OutputStream

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

private class UploadOutputStream(
    private val job: Job,
    private val attachments: EncryptedAttachments,
    private val out: OutputStream
) : OutputStream() {
    /**
     * ensureActive throws CancellationException once the job is cancelled, so no further bytes are
     * written.
     */
    override fun write(b: Int) { job.ensureActive(); attachments.guard(); out.write(b) }
    override fun write(b: ByteArray, off: Int, len: Int) {
        job.ensureActive(); attachments.guard(); out.write(b, off, len)
    }
}

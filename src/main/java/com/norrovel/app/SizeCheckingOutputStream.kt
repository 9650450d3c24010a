/*
 * Counts bytes into a shared counter and rejects any write that pushes the total past the expected
 * metadata size; otherwise it hashes the bytes and passes them to the wrapped stream.
 */
package com.norrovel.app

import com.norrovel.shared.RemoteAttachmentMetadata

import java.io.OutputStream
import java.security.MessageDigest

import kotlin.jvm.internal.Ref

private class SizeCheckingOutputStream(
    private val size: Ref.LongRef,
    private val expected: RemoteAttachmentMetadata,
    private val digest: MessageDigest,
    private val encrypted: OutputStream
) : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
    override fun write(b: ByteArray, off: Int, len: Int) {
        size.element += len.toLong()
        // This throws IllegalArgumentException before hashing or writing, so an oversized chunk
        // reaches neither the digest nor the output.
        require(size.element <= expected.size)
        digest.update(b, off, len)
        encrypted.write(b, off, len)
    }
}

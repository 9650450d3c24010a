/*
 * Wraps a file stream so reads stop after end - start + 1 bytes, letting a range response serve
 * only the slice it promises.
 */
package com.norrovel.app

import java.io.FileInputStream
import java.io.FilterInputStream

class LimitedInputStream(end: Long, start: Long, stream: FileInputStream) :
    FilterInputStream(stream) {
    /**
     * Inclusive byte count: end 99 and start 0 give 100 bytes.
     */
    var remaining = end - start + 1
    override fun read(): Int {
        if (remaining <= 0) return -1
        return super.read().also { if (it >= 0) remaining-- }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining <= 0) return -1
        return super.read(
            buffer,
            offset,
            minOf(length.toLong(), remaining).toInt(),
        ).also { if (it > 0) remaining -= it }
    }
}

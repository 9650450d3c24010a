package com.norrovel.app

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypted attachment files (".bnef") under the note password: PBKDF2 and AES-256-GCM in chunks,
 * so large files stream. The header is "BNEF", version 1, a 16-byte salt and an 8-byte nonce
 * prefix; each chunk holds at most 64 KiB of plain bytes plus its 16-byte tag. The nonce carries
 * the chunk index and the associated data marks the last chunk, so reordered, altered or cut
 * files fail to decrypt.
 */
internal object EncryptedAttachmentFile {
    private val MAGIC = "BNEF".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    /**
     * 4 magic bytes, 1 version byte, 16 salt bytes and an 8-byte nonce prefix make 29 bytes. The
     * salt is at offsets 5 to 20 and the prefix at 21 to 28.
     */
    private const val HEADER = 4 + 1 + 16 + 8
    private const val CHUNK = 65_536
    private const val TAG = 16

    fun write(file: File, password: String, block: (OutputStream) -> Unit) {
        require(password.isNotEmpty()) { "笔记密码不能为空" }
        val random = SecureRandom()
        // Each write draws a fresh salt and prefix, so a rewritten file never reuses a key and
        // nonce pair.
        val header = MAGIC + VERSION + ByteArray(16).also(random::nextBytes) + ByteArray(8).also(random::nextBytes)
        val key = LocalEncryption.key(password, header.copyOfRange(5, 21))
        // Opening the stream truncates any earlier content of the file.
        FileOutputStream(file).use { target ->
            target.write(header)
            val buffer = ByteArray(CHUNK)
            var filled = 0
            var index = 0
            fun seal(last: Boolean) {
                // Indexes count up from 0 in sealing order; read must see the same order.
                target.write(cipher(Cipher.ENCRYPT_MODE, key, header, index++, last).doFinal(buffer, 0, filled))
                filled = 0
            }
            try {
                block(object : OutputStream() {
                    // Single bytes go through the array path, so one chunking rule covers both.
                    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                    override fun write(b: ByteArray, off: Int, len: Int) {
                        var offset = off
                        var left = len
                        while (left > 0) {
                            // A full chunk is sealed only when more bytes follow, so the last chunk
                            // is always sealed as last, even when it is full or empty.
                            if (filled == CHUNK) seal(false)
                            // Example: with 65,000 bytes filled and 1,000 arriving, 536 are
                            // copied. The full chunk is then sealed before the other 464.
                            val count = minOf(left, CHUNK - filled)
                            System.arraycopy(b, offset, buffer, filled, count)
                            filled += count; offset += count; left -= count
                        }
                    }
                })
                // Empty input still seals one chunk of just the tag, giving a 45-byte file.
                seal(true)
                target.fd.sync()
            } finally {
                // Runs even when block throws, so neither plain bytes nor the key stay in memory.
                buffer.fill(0)
                key.fill(0)
            }
        }
    }

    fun read(file: File, password: String, out: OutputStream) {
        FileInputStream(file).use { input ->
            val header = readUpTo(input, HEADER)
            // A short or foreign header fails here, before any key is derived.
            check(header.size == HEADER && header.copyOfRange(0, 4).contentEquals(MAGIC) && header[4] == VERSION) { "加密附件文件无效" }
            val key = LocalEncryption.key(password, header.copyOfRange(5, 21))
            try {
                var current = readUpTo(input, CHUNK + TAG)
                var index = 0
                while (true) {
                    // One chunk is read ahead to know whether the current one is the last.
                    val next = if (current.size == CHUNK + TAG) readUpTo(input, CHUNK + TAG) else ByteArray(0)
                    val last = next.isEmpty()
                    // Anything shorter than a tag, including an empty body after the header,
                    // cannot be a valid chunk.
                    check(current.size >= TAG) { "加密附件文件不完整" }
                    val plain = cipher(Cipher.DECRYPT_MODE, key, header, index++, last).doFinal(current)
                    // Plain bytes reach out one chunk at a time, so a later failing chunk leaves
                    // earlier output already written.
                    try { out.write(plain) } finally { plain.fill(0) }
                    if (last) break
                    current = next
                }
            } finally {
                key.fill(0)
            }
        }
    }

    /** Decrypts the whole file without keeping any plain bytes; throws when it does not open. */
    fun verify(file: File, password: String) = read(file, password, object : OutputStream() {
        override fun write(b: Int) {}
        override fun write(b: ByteArray, off: Int, len: Int) {}
    })

    private fun cipher(mode: Int, key: ByteArray, header: ByteArray, index: Int, last: Boolean): Cipher {
        // 12 bytes: the 8-byte prefix then the index as a big-endian int, so chunk 2 ends 00 00 00
        // 02.
        val nonce = ByteBuffer.allocate(12).put(header, 21, 8).putInt(index).array()
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, nonce))
            updateAAD(header)
            updateAAD(byteArrayOf(if (last) 1 else 0))
        }
    }

    /**
     * Loops because read may return fewer bytes than asked for. A shorter array comes back only at
     * end of stream.
     */
    private fun readUpTo(input: InputStream, size: Int): ByteArray {
        val bytes = ByteArray(size)
        var total = 0
        while (total < size) {
            val read = input.read(bytes, total, size - total)
            if (read < 0) break
            total += read
        }
        return if (total == size) bytes else bytes.copyOf(total)
    }
}

/*
 * Copies a user-picked content URI into app-private storage as a note attachment. The source is
 * inspected first, with permission and missing-file errors turned into user messages. Its reported
 * size is then validated, and the bytes are streamed into a per-note folder under a unique name
 * while the size cap is enforced on what is actually read. If the copy fails, the partial file is
 * deleted. The returned attachment is marked "ready", and its size is the written file's length.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

class AttachmentStore(private val context: Context) {
    fun import(
        uri: Uri,
        noteId: String
    ): NoteAttachment {
        val inspected = try {
            AttachmentIntake.inspect(context.contentResolver, noteId, uri)
        } catch (denied: SecurityException) {
            throw IllegalStateException("没有权限读取该文件，请重新选择或检查系统权限", denied)
        } catch (missing: FileNotFoundException) {
            throw IllegalStateException("文件已移动、删除或无法访问，请重新选择", missing)
        }

        AttachmentImportPolicy.validateReportedSize(inspected.size)
        // Each note gets its own folder, named by the SHA-256 hex of its id
        val folder = File(
            context.filesDir,
            "attachments/${
                MessageDigest.getInstance("SHA-256")
                    .digest(noteId.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
            }"
        )
        // mkdirs returns false when the folder already exists, so isDirectory accepts that case;
        // if neither holds, check throws IllegalStateException.
        check(folder.mkdirs() || folder.isDirectory)
        val safeName = AttachmentImportPolicy.safeFileName(
            inspected.fileName,
            inspected.mimeType
        )
        // The random UUID prefix keeps two imports with the same safe name from overwriting each
        // other.
        val target = File(
            folder,
            "${UUID.randomUUID()}-$safeName"
        )

        try {
            context.contentResolver.openInputStream(uri)
                ?.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var written = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // The cap is checked against bytes actually read, not the reported
                            // size. A stream that passes 52,428,800 bytes (50 × 1024 × 1024) fails
                            // on the chunk that crosses the cap, before that chunk is written.
                            require(
                                written <=
                                    AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES
                            ) {
                                "附件不能超过 50 MB"
                            }
                            output.write(buffer, 0, count)
                        }
                    }
                } ?: throw IllegalArgumentException("无法读取附件，请重新选择文件")
        } catch (denied: SecurityException) {
            target.delete()
            throw IllegalStateException("没有权限读取该文件，请重新选择或检查系统权限", denied)
        } catch (missing: FileNotFoundException) {
            target.delete()
            throw IllegalStateException("文件已移动、删除或无法访问，请重新选择", missing)
        } catch (error: IOException) {
            target.delete()
            throw IllegalStateException("读取或保存附件失败，请检查存储空间后重试", error)
        } catch (error: Exception) {
            // This also catches the IllegalArgumentException from the size cap or a null stream;
            // the partial file is removed and the error is rethrown unchanged.
            target.delete()
            throw error
        }

        // Size comes from the written file rather than the inspected value, so it matches what is
        // stored on disk.
        return inspected.copy(
            localUri = target.toURI().toString(),
            size = target.length(),
            state = "ready"
        )
    }
}

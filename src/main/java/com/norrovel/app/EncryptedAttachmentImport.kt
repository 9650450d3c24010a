/*
 * Imports a file picked by content URI as an encrypted attachment of a note. It checks that the
 * note exists and inspects the file's metadata, then streams the bytes through
 * EncryptedAttachmentFile.write into a temp file and stores an AttachmentEntity with the real byte
 * count and an MD5 of the plain bytes. Cancellation and the caller's ensureCurrent check run
 * before reading, on every buffer and before the database write. Any failure once the temp file
 * exists deletes it.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import org.json.JSONObject

object EncryptedAttachmentImport {
    suspend fun save(
        context: Context,
        db: NorroVelDatabase,
        noteId: String,
        password: String,
        uri: Uri,
        state: String,
        ensureCurrent: () -> Unit = {},
    ): AttachmentEntity {
        // Captured once so the read loop inside the write callback can check cancellation
        // directly.
        val job = coroutineContext.job
        ensureCurrent()
        job.ensureActive()
        // This early check avoids encrypting data for a note that is already gone.
        if (db.notes().get(noteId) == null) error("笔记已删除，无法保存附件")
        val attachment = try {
            AttachmentIntake.inspect(context.contentResolver, noteId, uri)
        } catch (exception: SecurityException) {
            throw IllegalStateException("没有权限读取该文件，请重新选择或检查系统权限", exception)
        } catch (exception: FileNotFoundException) {
            throw IllegalStateException("文件已移动、删除或无法访问，请重新选择", exception)
        }
        AttachmentImportPolicy.validateReportedSize(attachment.size)
        // mkdirs() returns false when the directory already exists, so isDirectory keeps that case
        // from failing the check.
        val directory = File(context.filesDir, "encrypted-attachments").apply { check(mkdirs() || isDirectory) }
        // Only this file's generated name is stored as localRelativePath, so the record is
        // relative to this directory.
        val output = File.createTempFile("encrypted-", ".bnef", directory)
        var copiedBytes = 0L
        val digest = MessageDigest.getInstance("MD5")
        return try {
            EncryptedAttachmentFile.write(output, password) { encrypted ->
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    try {
                        while (true) {
                            job.ensureActive()
                            ensureCurrent()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copiedBytes += read
                            // The limit is applied to bytes actually read, not the reported size,
                            // since a provider may report less than it delivers.
                            if (copiedBytes > AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES) {
                                throw IllegalArgumentException("附件不能超过 50 MB")
                            }
                            digest.update(buffer, 0, read)
                            encrypted.write(buffer, 0, read)
                        }
                    } finally {
                        // Clears plain bytes from memory even when the loop throws.
                        buffer.fill(0)
                    }
                } ?: error("无法读取附件")
            }
            ensureCurrent()
            job.ensureActive()
            val record = AttachmentEntity(
                id = "enc-local-${UUID.randomUUID()}",
                noteId = noteId,
                name = attachment.fileName.take(120),
                mimeType = attachment.mimeType,
                size = copiedBytes,
                localRelativePath = output.name,
                remoteRef = JSONObject()
                    .put("md5", digest.digest().joinToString("") { "%02x".format(it) })
                    .toString(),
                state = state,
            )
            db.withTransaction {
                // Checked again because the note may have been deleted while the file was copied,
                // and inside the transaction the check and the upsert see the same state.
                if (db.notes().get(noteId) == null) error("笔记已删除，无法保存附件")
                db.attachments().upsert(record)
            }
            record
        } catch (exception: SecurityException) {
            output.delete()
            throw IllegalStateException("没有权限读取该文件，请重新选择或检查系统权限", exception)
        } catch (exception: FileNotFoundException) {
            output.delete()
            throw IllegalStateException("文件已移动、删除或无法访问，请重新选择", exception)
        } catch (exception: IOException) {
            output.delete()
            throw IllegalStateException("读取或保存附件失败，请检查存储空间后重试", exception)
        } catch (exception: Exception) {
            output.delete()
            throw exception
        }
    }
}

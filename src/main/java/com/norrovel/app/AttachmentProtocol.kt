/*
 * Builds the upload request for a note's attachment, parses remote attachment metadata from a JSON
 * object, and checks a downloaded file against that metadata. uploadParams rejects a note unless
 * it is synced ("clean" with a remote version) and its body is not encrypted. verify checks the
 * size and integrity fields first, then hashes the whole file with md5 and compares the digests.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.RemoteAttachmentMetadata
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object AttachmentProtocol {

    fun parse(data: JSONObject): List<RemoteAttachmentMetadata> =
        AttachmentPolicy.parseRemoteAttachments(data.toString())

    fun uploadParams(note: NoteEntity, ref: String? = null): Map<String, Any?> {
        // Both checks use require, so a failure throws IllegalArgumentException with the
        // user-facing message before any parameters are built.
        require(note.syncState == "clean" && note.remoteVersion != null) {
            "请先保存并同步笔记，再上传附件"
        }
        require(!EncryptedNoteBody.isEncrypted(note.html)) { "请解锁笔记后上传加密附件" }
        // "ver" with "check_conflict" ties the upload to the note's known remote version; "ref" is
        // added to the attachment entry only when a ref is passed.
        return mapOf(
            "object_id" to note.id,
            "ver" to note.remoteVersion,
            "check_conflict" to true,
            "attachment" to JSONArray().put(
                JSONObject()
                    .put("action", "create")
                    .put("format", "raw")
                    .put("name", "file0")
                    .put("rotate", false)
                    .apply { ref?.let { put("ref", it) } }
            ),
            "commit_msg" to JSONObject().put("device", "Bright Note")
        )
    }

    fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so the result is always 32
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun verify(file: File, remote: RemoteAttachmentMetadata) {
        // The cheap length comparison runs first, so a file whose size differs fails without being
        // read.
        require(AttachmentPolicy.validIntegrity(remote.size, remote.md5) && file.length() == remote.size) {
            "附件长度不匹配，未保存下载内容"
        }
        // The comparison ignores case, so an uppercase hex digest from the remote still matches.
        require(md5(file).equals(remote.md5, ignoreCase = true)) { "附件校验失败，未保存下载内容" }
    }
}

/*
 * Pushes local note edits, notebook moves, creations and deletions to the NAS note service. Each
 * change goes through the injected write function, and validate checks its JSON reply, throwing
 * DsmApiException on a failure at the top level or in any item. Update and move first compare the
 * local copy with a fresh read and refuse when they differ. After writing, they read the note back
 * to confirm the stored title, body and notebook. live builds an instance from the logged-in
 * connection and requires the note API to cover version 3.
 */
package com.norrovel.app

import com.norrovel.shared.RemoteSyncPolicy
import org.json.JSONObject

/**
 * read returns the current remote note for an id; write sends a method name with parameters and
 * returns the raw reply, so both can be swapped for other sources.
 */
class NoteStationWriteRepository(
    private val read: (String) -> RemoteNote,
    private val write: (String, Map<String, Any?>) -> JSONObject,
) {
    companion object {
        /**
         * Throws unless client, session and API table are all set and the note API range includes
         * 3, e.g. min 2 and max 4 passes, max 2 fails.
         */
        fun live(): NoteStationWriteRepository {
            val client = LiveConnection.client ?: error("请先登录 NAS")
            val session = LiveConnection.session ?: error("请先登录 NAS")
            val apis = LiveConnection.apis ?: error("请先登录 NAS")
            val api = apis["SYNO.NoteStation.Note"] ?: error("NAS 未提供笔记接口")
            if (api.minVersion > 3 || api.maxVersion < 3) throw IllegalArgumentException("NAS 不支持笔记 API v3")
            val repository = NoteStationReadRepository(client, apis, session)
            return NoteStationWriteRepository(repository::note) { method, params ->
                client.writeNote(method, session, api, params)
            }
        }

        /**
         * A reply fails on an error key or an explicit false success; one with neither key passes.
         * Entries of an optional data array are checked the same way, and a non-object entry
         * throws.
         */
        internal fun validate(response: JSONObject) {
            if (response.has("error") || (response.has("success") && !response.optBoolean("success"))) {
                throw DsmApiException(response.optJSONObject("error")?.optInt("code"))
            }
            response.optJSONArray("data")?.let { data ->
                repeat(data.length()) { index ->
                    val result = data.optJSONObject(index) ?: error("NAS 返回了无法识别的操作结果")
                    if (result.has("error") || (result.has("success") && !result.optBoolean("success"))) {
                        throw DsmApiException(result.optJSONObject("error")?.optInt("code"))
                    }
                }
            }
        }
    }

    fun update(note: NoteEntity): RemoteNote {
        val remote = read(note.id)
        // 1049: the note is in the NAS recycle bin
        if (remote.recycled) throw DsmApiException(1049)
        if (remote.id != note.id) throw IllegalStateException("NAS 返回了不同笔记，未执行保存")
        // An identical remote note returns here, before the conflict and baseline checks, so
        // saving unchanged content never fails on stale sync data.
        if (remote.title == note.title && remote.html == note.html) return remote
        if (note.syncState == "conflict") throw IllegalStateException("NAS 与本地均有修改，请先处理冲突；本地内容已保留")
        // Writes only if the stored baseline version and modified time still match the remote, so
        // a remote edit made since the last sync is not overwritten.
        if (!RemoteSyncPolicy.baselineMatches(note.remoteVersion, note.remoteModified, remote.version, remote.modified)) {
            throw IllegalStateException("NAS 原文已变化，未覆盖远端；本地修改已保留")
        }
        val version = remote.version ?: throw IllegalArgumentException("NAS 未返回版本号，无法安全保存")
        if (EncryptedNoteBody.isEncrypted(remote.html) || EncryptedNoteBody.isEncrypted(note.html)) {
            throw IllegalStateException("加密笔记暂不支持修改上传")
        }
        // ver with check_conflict lets the server refuse the set if the note has passed that
        // version.
        validate(write("set", mapOf(
            "object_id" to note.id,
            "ver" to version,
            "check_conflict" to true,
            "title" to note.title,
            "content" to note.html,
            "brief" to NoteText.preview(note.html).take(200),
            "commit_msg" to JSONObject().put("device", "Bright Note"),
        )))
        // Reading back confirms the server stored exactly the local title and body; a mismatch
        // throws so the caller keeps the local content.
        val saved = read(note.id)
        if (saved.id != note.id || saved.title != note.title || saved.html != note.html) {
            throw IllegalStateException("NAS 保存后的内容与本地不同，请核对；本地修改已保留")
        }
        return saved
    }

    /**
     * Needs a clean, unencrypted note whose remote copy still matches in id, title, body, notebook
     * and version.
     */
    fun move(note: NoteEntity, target: String): RemoteNote {
        require(target.isNotBlank()) { "请选择 NAS 记事本" }
        if (note.syncState != "clean") throw IllegalStateException("请先保存并同步这篇笔记，再移动记事本")
        if (EncryptedNoteBody.isEncrypted(note.html)) throw IllegalStateException("加密 NAS 笔记暂不支持移动")
        val remote = read(note.id)
        if (remote.recycled) throw DsmApiException(1049)
        if (remote.id != note.id || remote.title != note.title || remote.html != note.html) {
            throw IllegalStateException("NAS 原文已变化，请先同步再移动")
        }
        // A note already in the target notebook counts as moved without any write.
        if (remote.parentId == target) return remote
        if (remote.parentId != note.parentId || note.remoteVersion == null || remote.version != note.remoteVersion) {
            throw IllegalStateException("NAS 版本或记事本已变化，请先同步再移动")
        }
        // Only parent_id, version and conflict check are sent, with no title or content.
        validate(write("set", mapOf(
            "object_id" to note.id,
            "parent_id" to target,
            "ver" to checkNotNull(remote.version),
            "check_conflict" to true,
            "commit_msg" to JSONObject().put("device", "Bright Note"),
        )))
        // The read-back must show the new notebook and unchanged text, and the note must not be in
        // the recycle bin.
        val moved = read(note.id)
        if (moved.recycled || moved.id != note.id || moved.parentId != target ||
            moved.title != note.title || moved.html != note.html
        ) {
            throw IllegalStateException("移动结果待核对，请同步检查，原正文已保留")
        }
        return moved
    }

    /**
     * Returns the new note's id, which must appear as a top-level object_id in the reply.
     */
    fun create(note: NoteEntity): String {
        require(!note.parentId.isNullOrBlank()) { "请选择 NAS 记事本" }
        if (EncryptedNoteBody.isEncrypted(note.html)) throw IllegalStateException("加密笔记暂不支持上传")
        val response = write("create", mapOf(
            "parent_id" to note.parentId,
            "title" to note.title,
            "content" to note.html,
            "brief" to NoteText.preview(note.html).take(200),
            "encrypt" to false,
            "commit_msg" to JSONObject().put("device", "Bright Note"),
        ))
        validate(response)
        val id = response.optString("object_id")
        // Throws instead of retrying, since the note may already exist on the NAS.
        if (id.isBlank()) error("NAS 未返回新笔记 ID，请先同步核对，勿重复上传")
        return id
    }

    /**
     * Only a blank id is rejected locally; validate checks the server's reply.
     */
    fun delete(id: String) {
        require(id.isNotBlank())
        validate(write("delete", mapOf("object_id" to id, "recycle" to false)))
    }
}

/*
 * Creates, renames and deletes notebooks on a NAS through injected read and write functions, and
 * reads each result back to verify it. The get helper unwraps an optional notebook wrapper and
 * rejects any data whose object_id differs from the requested id. live() binds these functions to
 * the logged-in connection's Notebook API at version 2. Its emptiness check scans every note from
 * a read repository.
 */
package com.norrovel.app

import org.json.JSONObject

internal class NotebookRemote(
    private val read: (String) -> JSONObject,
    private val confirmEmpty: ((String) -> Boolean)? = null,
    private val write: (String, Map<String, Any?>) -> JSONObject,
) {
    private fun get(id: String): JSONObject {
        val body = read(id)
        val notebook = body.optJSONObject("notebook") ?: body
        check(notebook.optString("object_id") == id) { "NAS 记事本信息不完整，未执行操作" }
        return notebook
    }

    fun create(name: String): NotebookEntity {
        val body = write("create", mapOf("title" to name, "commit_msg" to JSONObject().put("device", "Bright Note")))
        NoteStationWriteRepository.validate(body)
        val id = body.optString("object_id")
        check(id.isNotBlank()) { "NAS 未返回新记事本 ID，请先同步核对，勿重复创建" }
        // The create response alone is not trusted. A read-back must show the requested title, or
        // the caller is told to sync instead of creating again.
        check(get(id).optString("title") == name) { "新记事本结果待核对，请先同步" }
        return NotebookEntity(id = id, name = name)
    }

    fun rename(book: NotebookEntity, name: String): NotebookEntity {
        val current = get(book.id)
        // A title that already matches counts as success without a write. Otherwise the remote
        // title must still equal the local name, so a rename made elsewhere is not overwritten.
        if (current.optString("title") == name) return book.copy(name = name)
        check(current.optString("title") == book.name) { "NAS 记事本名称已变化，请同步后重试" }
        val body = write("set", mapOf("object_id" to book.id, "title" to name, "commit_msg" to JSONObject().put("device", "Bright Note")))
        NoteStationWriteRepository.validate(body)
        check(get(book.id).optString("title") == name) { "重命名结果待核对，请先同步" }
        return book.copy(name = name)
    }

    fun deleteEmpty(book: NotebookEntity) {
        val current = get(book.id)
        check(current.optString("title") == book.name) { "NAS 记事本已变化，请同步后重试" }
        // The count may be a number or a string. A missing or unparsable value becomes null, which
        // passes this check but leaves the decision to the next one.
        val countValue = current.opt("item_count") ?: current.opt("note_count")
        val count = countValue?.toString()?.toIntOrNull()
        check(count == null || count == 0) { "记事本中仍有 NAS 笔记，请先处理后再删除" }
        // When confirmEmpty is absent, only an explicit count of zero allows deletion.
        check((confirmEmpty?.invoke(book.id) ?: (count != null))) { "NAS 未确认记事本为空，请同步核对后再删除" }
        check(!current.optBoolean("preset") && !current.optBoolean("is_default")) { "不能删除默认记事本" }
        NoteStationWriteRepository.validate(write("delete", mapOf("object_id" to book.id, "recursive" to false)))
    }

    companion object {
        fun live(): NotebookRemote {
            val client = LiveConnection.client ?: error("请先登录 NAS")
            val session = LiveConnection.session ?: error("请先登录 NAS")
            val api = LiveConnection.apis?.get("SYNO.NoteStation.Notebook")
                ?: error("NAS 未提供记事本接口")
            require(api.minVersion <= 2 && api.maxVersion >= 2) { "NAS 不支持记事本 API v2" }
            val repository = NoteStationReadRepository(client, checkNotNull(LiveConnection.apis), session)
            return NotebookRemote(
                read = { id -> client.writeNote("get", session, api, mapOf("object_id" to id), 2) },
                confirmEmpty = { id -> repository.allNotes().none { it.parentId == id } },
                write = { method, parameters -> client.writeNote(method, session, api, parameters, 2) },
            )
        }
    }
}

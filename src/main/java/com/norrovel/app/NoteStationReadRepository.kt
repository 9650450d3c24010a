/*
 * Reads Note Station notebooks and notes from a NAS through a DsmClient and turns loosely keyed
 * JSON replies into RemoteNotebook and RemoteNote values. Each read looks up its API by name in
 * the discovered map and calls client.read with the shared session. Objects are mapped by trying
 * alternative key names in order. The first notebooks() call on an instance sends a one-time init
 * write before listing. Paged note reads feed NotePagination.collect, and notebooks() and
 * notePage() reject duplicate, unrecognised or miscounted entries with an error instead of
 * returning partial data.
 */
package com.norrovel.app

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class NoteStationReadRepository(
    private val client: DsmClient,
    private val apis: Map<String, DiscoveredApi>,
    private val session: LiveSession
) : NoteStationGateway {
    companion object {
        // Note.list / Note.get API version.
        const val NOTE_DETAIL_VERSION = 3
        /**
         * Builds the list filter as a JSON string; since = 1700 gives {"mtime_start":1700}.
         */
        internal fun modifiedFilter(since: Long) = JSONObject().put("mtime_start", since).toString()
        /**
         * ctime may arrive as a number or a string; a missing, non-numeric, zero or negative value
         * gives null.
         */
        internal fun creationTime(note: JSONObject): Long? = note.opt("ctime")?.toString()?.toLongOrNull()?.takeIf { it > 0 }
    }
    private fun api(name: String) = apis[name] ?: error("Missing API: $name")
    /**
     * Skips keys that are absent, JSON null or blank; {"object_id":"", "id":"7"} yields "7".
     */
    private fun firstString(o: JSONObject, vararg keys: String) = keys.firstNotNullOfOrNull { k -> if (o.has(k) && !o.isNull(k)) o.optString(k).takeIf { it.isNotBlank() } else null }
    /**
     * Unlike firstString, a present but non-numeric value is not skipped: optLong returns 0 for
     * it.
     */
    private fun firstLong(o: JSONObject, vararg keys: String) = keys.firstNotNullOfOrNull { k -> if (o.has(k) && !o.isNull(k)) o.optLong(k) else null }

    /**
     * Set only after the init write returns without throwing, so a failed init is attempted again
     * on the next call.
     */
    private var initialized = false

    override fun notebooks(): List<RemoteNotebook> {
        if (!initialized) {
            // Initialize Note Station once before the first notebook request.
            val settingApi = apis["SYNO.NoteStation.Setting"]?.takeIf { it.minVersion <= 1 && it.maxVersion >= 1 }
                ?: error("NAS 未提供兼容的 Note Station 初始化接口，请更新套件后重新登录")
            client.writeNote("init", session, settingApi, emptyMap(), 1)
            initialized = true
        }
        val data = client.read(api("SYNO.NoteStation.Notebook"), "list", session, version = 2)
        val arr = data.optJSONArray("notebooks") ?: data.optJSONArray("list") ?: error("NAS 未返回完整记事本列表")
        val notebooks = (0 until arr.length()).map { mapNotebook(arr.getJSONObject(it)) }
        val ids = notebooks.map(RemoteNotebook::id)
        // A repeated id rejects the whole list rather than returning duplicates.
        if (ids.distinct().size != notebooks.size) error("NAS 记事本列表重复，请重试")
        // A reported total that disagrees with the count, such as total 12 with 10 entries, marks
        // the list as incomplete.
        if (data.has("total") && data.getInt("total") != notebooks.size) error("NAS 记事本列表不完整，请重试")
        return notebooks
    }

    private fun mapNotebook(o: JSONObject) = RemoteNotebook(
        firstString(o, "object_id", "notebook_id", "id") ?: error("NAS 记事本缺少标识"),
        firstString(o, "name", "title") ?: "未命名记事本",
        if (o.has("note_count")) o.optInt("note_count") else null,
        SharedAccess.permission(o),
        o.optJSONObject("owner")?.optString("display_name")
    )

    fun notebook(id: String): RemoteNotebook {
        val data = client.read(api("SYNO.NoteStation.Notebook"), "get", session, mapOf("object_id" to id), 2)
        // The reply may wrap the notebook under "notebook" or be the notebook itself, and the id
        // check rejects a reply for a different notebook.
        val notebook = mapNotebook(data.optJSONObject("notebook") ?: data)
        if (notebook.id != id) error("NAS 返回不同记事本")
        return notebook
    }

    /**
     * Single page with no checks: a missing array gives an empty list, and entries mapNote rejects
     * are dropped silently.
     */
    fun notes(parentId: String? = null, offset: Int = 0, limit: Int = 100): List<RemoteNote> {
        val params = mutableMapOf("offset" to offset.toString(), "limit" to limit.toString())
        if (parentId != null) params["parent_id"] = parentId
        val data = client.read(
            api("SYNO.NoteStation.Note"),
            "list",
            session,
            params,
            NOTE_DETAIL_VERSION
        )
        val arr = data.optJSONArray("notes") ?: data.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { mapNote(arr.optJSONObject(it)) }
    }

    fun notePage(
        parentId: String? = null,
        offset: Int = 0,
        limit: Int = 100,
        modifiedSince: Long? = null
    ): NotePage {
        val params = mutableMapOf("offset" to offset.toString(), "limit" to limit.toString())
        if (parentId != null) params["parent_id"] = parentId
        // With a cursor, results are filtered by modification time and sorted oldest first.
        if (modifiedSince != null) {
            params["filter"] = modifiedFilter(modifiedSince)
            params["sort_by"] = "mtime"
            params["sort_direction"] = "asc"
        }
        val data = client.read(api("SYNO.NoteStation.Note"), "list", session, params, NOTE_DETAIL_VERSION)
        val arr = data.optJSONArray("notes") ?: data.optJSONArray("list") ?: error("NAS 未返回完整笔记列表")
        val notes = (0 until arr.length()).mapNotNull { mapNote(arr.optJSONObject(it)) }
        // One entry without an id, or one that is not an object, fails the whole page.
        if (notes.size != arr.length()) error("NAS 列表中有无法识别的笔记，未应用本次结果")
        val total = when {
            data.has("total") -> data.optInt("total")
            data.has("total_count") -> data.optInt("total_count")
            else -> null
        }
        // Offset 100 with 30 notes against total 120 gives 130 > 120, so the server total shrank
        // between pages.
        if (total != null && total < offset + notes.size) error("NAS 分页总数发生变化，请重试")
        // Without a total, a full page means there may be more.
        val hasMore = if (total != null) offset + notes.size < total else notes.size >= limit
        return NotePage(notes, offset, hasMore)
    }

    override fun allNotes(parentId: String?, pageSize: Int, maxPages: Int): List<RemoteNote> =
        NotePagination.collect(maxPages) { offset -> notePage(parentId, offset, pageSize) }

    /**
     * Returns null when the collected notes fail the window check or when the server rejects the
     * filtered read.
     */
    fun changedNotesSince(cursor: Long, pageSize: Int = 100, maxPages: Int = 100): List<RemoteNote>? {
        val modifiedSince = IncrementalNotes.requestSince(cursor)
        return try {
            val notes = NotePagination.collect(maxPages) { offset -> notePage(null, offset, pageSize, modifiedSince) }
            notes.takeIf { IncrementalNotes.validWindow(it, modifiedSince) }
        } catch (exception: DsmApiException) {
            // These codes mean the filtered read is unsupported; other errors propagate.
            if (exception.safeCode !in setOf(101, 102, 103, 104)) throw exception
            null
        }
    }

    override fun note(id: String): RemoteNote {
        val noteApi = api("SYNO.NoteStation.Note")
        return try {
            mapSingle(client.read(noteApi, "get", session, mapOf("object_id" to id), NOTE_DETAIL_VERSION))
        } catch (exception: DsmApiException) {
            // On these codes retry with the note_id selector.
            if (exception.safeCode !in setOf(101, 102, 103, 104)) throw exception
            // Only the listed codes trigger this second attempt; any error it raises propagates.
            mapSingle(client.read(noteApi, "get", session, mapOf("note_id" to id), NOTE_DETAIL_VERSION))
        }
    }
    internal fun mapSingle(detail: JSONObject): RemoteNote {
            // Unwrap the note object from the detail response.
            val note = NoteBodyParser.unwrap(detail)
            // Recycled notes keep an empty body instead of parsing their content.
            val body = if (note.optBoolean("recycle")) "" else NoteBodyParser.body(note)
            val mapped = mapNote(note) ?: error("Malformed Note Station note")
            // The parsed body replaces whatever content field the list mapping picked up.
            return mapped.copy(html = body)
        }

    private fun mapNote(o: JSONObject?): RemoteNote? {
        o ?: return null
        // An object without a usable id maps to null, so each caller decides whether to drop the
        // entry or fail.
        val id = firstString(o, "object_id", "note_id", "id") ?: return null
        return RemoteNote(
            id,
            firstString(o, "parent_id", "notebook_id"),
            firstString(o, "title", "name") ?: "",
            firstString(o, "content", "html", "body") ?: "",
            firstLong(o, "mtime", "modified_time", "updated_time"),
            firstString(o, "ver"),
            o.optBoolean("recycle"),
            SharedAccess.permission(o),
            o.optJSONObject("owner")?.optString("display_name"),
            created = creationTime(o),
            encrypted = nasEncryptionFlag(o.opt("encrypt"))
        )
    }
}

// Accepts both integer and boolean forms of the encrypt flag.
fun nasEncryptionFlag(value: Any?): Boolean? = when (value?.toString()?.lowercase(Locale.ROOT)) {
    "1", "true" -> true
    "0", "false" -> false
    else -> null
}

/*
 * Reads and changes the NAS shortcut list through an injected request function that returns JSON.
 * create yields an instance only when the discovered shortcut API accepts version 1, and live
 * takes the client, API table and session from LiveConnection. list pages through every shortcut
 * and keeps the note ids. set sends one change, then re-reads the list to confirm it. merge writes
 * such an id set into local preferences.
 */
package com.norrovel.app

import androidx.room.withTransaction
import org.json.JSONArray
import org.json.JSONObject

class NasFavorites(private val request: (String, Map<String, Any?>) -> JSONObject) {
    companion object {
        fun create(client: DsmClient, apis: Map<String, DiscoveredApi>, session: LiveSession): NasFavorites? {
            val api = apis["SYNO.NoteStation.Shortcut"] ?: return null
            // Version 1 is fixed in the call below, so a discovered range that excludes it yields
            // null instead of an instance.
            if (api.minVersion > 1 || api.maxVersion < 1) return null
            return NasFavorites { method, params -> client.writeNote(method, session, api, params, 1) }
        }

        fun live(): NasFavorites = create(
            LiveConnection.client ?: throw IllegalStateException("请先登录 NAS"),
            LiveConnection.apis ?: throw IllegalStateException("请先登录 NAS"),
            LiveConnection.session ?: throw IllegalStateException("请先登录 NAS")
        ) ?: throw IllegalStateException("此 NAS 未提供兼容的收藏接口")

        suspend fun merge(db: NorroVelDatabase, ids: Set<String>) {
            db.withTransaction {
                // Only notes with a remoteVersion are touched, all inside one transaction; each
                // gets a NotePreference whose flag is true exactly when its id is in ids.
                db.notes().all().filter { it.remoteVersion != null }
                    .forEach { db.metadata().savePreference(NotePreference(it.id, ids.contains(it.id))) }
            }
        }
    }

    fun list(): Set<String> {
        val values = mutableSetOf<String>()
        var expectedTotal: Int? = null
        // Counts every shortcut received so far, not only note shortcuts
        var offset = 0
        repeat(1_000) {
            val response = request("list", mapOf("offset" to offset, "limit" to 100))
            NoteStationWriteRepository.validate(response)
            val total = response.optInt("total", -1)
            // The total must match on every page, since a changed total means the list moved
            // between requests and the pages would mix snapshots.
            if (total < 0 || (expectedTotal != null && total != expectedTotal)) {
                throw IllegalStateException("NAS 收藏列表正在变化，请重新同步")
            }
            expectedTotal = total
            val shortcuts = response.optJSONArray("shortcuts")
            if (shortcuts == null && total != 0) {
                throw IllegalStateException("NAS 收藏数据不完整，本机记录已保留")
            }
            val pageCount = shortcuts?.length() ?: 0
            offset += pageCount
            if (offset > total) {
                throw IllegalStateException("NAS 收藏数据不完整，本机记录已保留")
            }
            repeat(pageCount) { index ->
                val item = shortcuts!!.getJSONObject(index)
                val id = item.optString("id")
                val category = item.optString("category")
                if (id.isBlank() || category.isBlank()) {
                    throw IllegalStateException("NAS 收藏格式无法识别")
                }
                if (item.getString("category") == "note" &&
                    !values.add(id)
                ) throw IllegalStateException("NAS 收藏分页重复，请重新同步")
            }
            // For example, with total 150, pages of 100 and 50 raise offset to 100 and then 150
            // and return; total 0 with no array returns an empty set at once.
            if (offset == total) return values
            if (pageCount <= 0) throw IllegalStateException("NAS 收藏分页不完整，本机记录已保留")
        }
        throw IllegalStateException("NAS 收藏数量超过本次同步上限，本机记录已保留")
    }

    fun set(id: String, value: Boolean): Set<String> {
        require(id.isNotBlank())
        val before = list()
        if (before.contains(id) == value) return before
        NoteStationWriteRepository.validate(request(if (value) "set" else "delete", mapOf("object_id" to id)))
        val after = list()
        if (after.contains(id) != value) {
            throw IllegalStateException("NAS 收藏结果尚未确认，请同步核对")
        }
        return after
    }
}

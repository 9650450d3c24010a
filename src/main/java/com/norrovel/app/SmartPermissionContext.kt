/*
 * Learns from parsed JSON which smart id each object id came from, so note API calls can carry it;
 * observe must see an object before parameters finds it.
 */
package com.norrovel.app

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class SmartPermissionContext {
    private val sources = ConcurrentHashMap<String, String>()

    fun observe(value: Any?) {
        when (value) {
            is JSONObject -> {
                val objectId = value.optString("object_id")
                val smartId = value.optString("smart_id")
                // Blank ids and the text "null" are skipped; a repeated object id keeps the latest
                // smart id.
                if (objectId.isNotBlank() && smartId.isNotBlank() && smartId != "null") sources[objectId] = smartId
                value.keys().forEach { observe(value.opt(it)) }
            }
            is JSONArray -> for (index in 0 until value.length()) observe(value.opt(index))
        }
    }

    fun source(id: String): String? = sources[id]

    fun parameters(api: String, id: String?): Map<String, Any> {
        // Only the note API and its dotted sub-APIs qualify.
        if (api != "SYNO.NoteStation.Note" && !api.startsWith("SYNO.NoteStation.Note.")) return emptyMap()
        val smartId = id?.let(sources::get) ?: return emptyMap()
        return mapOf("perm_from" to "smart", "smart_id" to smartId)
    }

    fun requireWrite(detail: JSONObject, id: String) {
        // Throws IllegalStateException unless detail is this object with owner or rw permission.
        check(detail.optString("object_id") == id && SharedAccess.permission(detail) in setOf("owner", "rw")) {
            "共享智能记事本当前为只读或权限未确认，请同步后重试"
        }
    }
}

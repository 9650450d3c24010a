/*
 * Turns a name-to-API map into JSON and back. Decoding rejects the whole cache when any entry is
 * malformed. decode reads the map from an "apis" key, while encode returns the bare map, so
 * callers wrap it.
 */
package com.norrovel.app

import org.json.JSONException
import org.json.JSONObject

object DiscoveredApiCache {
    @Throws(JSONException::class)
    fun encode(apis: Map<String, DiscoveredApi>): JSONObject {
        val encoded = JSONObject()
        for ((key, value) in apis) {
            encoded.put(key, JSONObject()
                .put("path", value.path)
                .put("minVersion", value.minVersion)
                .put("maxVersion", value.maxVersion)
                .put("requestFormat", value.requestFormat ?: JSONObject.NULL))
        }
        return encoded
    }

    /**
     * Any missing field, wrong type or failed require is caught, and null is returned instead of a
     * partial map.
     */
    fun decode(config: JSONObject): Map<String, DiscoveredApi>? = try {
        val storedApis = config.optJSONObject("apis") ?: return null
        val names = buildList { val keys = storedApis.keys(); while (keys.hasNext()) add(keys.next()) }
        // Between 1 and 512 entries are accepted.
        require(names.size in 1..512)
        names.associate { name ->
            val value = storedApis.getJSONObject(name)
            val path = value.getString("path")
            val min = value.getInt("minVersion")
            val max = value.getInt("maxVersion")
            // Names up to 200 characters; paths non-blank, up to 256; versions within 1..100 with
            // min <= max.
            require(name.length <= 200 && path.isNotBlank() && path.length <= 256 && min in 1..100 && min <= max && max in 1..100)
        // An explicit JSON null or a blank requestFormat both decode to null.
        name to DiscoveredApi(name, path, min, max, if (value.isNull("requestFormat")) null else value.optString("requestFormat").ifBlank { null })
        }.also { require("SYNO.NoteStation.Note" in it) }
    } catch (e: Throwable) { null }
}

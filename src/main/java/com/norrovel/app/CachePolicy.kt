/*
 * Computes how many cache bytes to free before storing an attachment, and whether a cached file
 * may be deleted.
 */
package com.norrovel.app

import org.json.JSONObject

object CachePolicy {
    const val ORPHAN_AGE = 24L * 60L * 60L * 1000L
    fun required(used: Long, incoming: Long, limit: Long): Long {
        require(incoming in 0..AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES) { "附件不能超过 50 MB" }
        // A zero limit asks for no eviction. Otherwise used 80, incoming 30 and limit 100 give 10,
        // and used 50 gives 0.
        if (limit == 0L) return 0
        return (used + incoming - limit).coerceAtLeast(0)
    }

    fun removable(refs: List<CacheReference>, modified: Long, now: Long): Boolean {
        // An unreferenced file goes once its positive modified time is at least ORPHAN_AGE (24 h
        // in milliseconds) old.
        if (refs.isEmpty()) return modified > 0 && now - modified >= ORPHAN_AGE
        return refs.all { reference ->
            reference.nas && reference.state in setOf(
                "ready",
                "encryptedReady"
            ) && reference.cleanNote && run {
                // A null remote ref or a JSON parse error keeps the file.
                val remote = reference.remoteRef ?: return@all false
                runCatching {
                    val value = JSONObject(remote)
                    value.optString("file_id").isNotBlank() &&
                        value.optString("md5").matches(Regex("[0-9a-fA-F]{32}"))
                }.getOrDefault(false)
            }
        }
    }
}

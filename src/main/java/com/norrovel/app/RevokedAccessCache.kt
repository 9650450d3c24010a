/*
 * Clears local data for every note whose permission is "revoked": uploaded attachments lose their
 * database rows and have their local paths handed to AttachmentFiles.deleteIfUnreferenced, then
 * the note's preference entry is deleted.
 */
package com.norrovel.app

import android.content.Context
import org.json.JSONObject

object RevokedAccessCache {
    suspend fun clear(context: Context, db: NorroVelDatabase) {
        db.notes().all().filter { it.permission == "revoked" }.forEach { note ->
            // Only attachments that were uploaded (their remote reference carries a file_id) are dropped
            db.attachments().forNote(note.id).filter {
                // A null remoteRef is parsed as an empty string, which is not valid JSON;
                // runCatching turns this or any parse error into false, so such attachments are
                // kept.
                it.state in setOf("ready", "remote", "encryptedReady") &&
                    runCatching {
                        JSONObject(it.remoteRef ?: "").optString("file_id").isNotBlank()
                    }.getOrDefault(false)
            }.forEach { attachment ->
                db.attachments().delete(attachment.id)
                AttachmentFiles.deleteIfUnreferenced(
                    context,
                    attachment.localRelativePath
                )
            }
            // Runs for each revoked note, even when none of its attachments matched.
            db.metadata().deletePreference(note.id)
        }
    }
}

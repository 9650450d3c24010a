/*
 * Lists the available notebook spaces and copies device-only drafts from older local databases
 * into the local database. importExistingDrafts uses isDeviceDraft to pick notes and importedId to
 * name them, so a rerun derives the same ids and skips them.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import java.security.MessageDigest

internal object NotebookSpaces {
    fun available(connected: Boolean) =
        if (connected) listOf(NotebookSpace.NAS, NotebookSpace.LOCAL) else listOf(NotebookSpace.LOCAL)

    /**
     * A draft has a local- id and a null remoteModified.
     */
    fun isDeviceDraft(note: NoteEntity): Boolean =
        note.id.startsWith("local-") && note.remoteModified == null

    /**
     * The NUL separator keeps name and id apart, so "ab"+"c" and "a"+"bc" hash differently; 64 hex
     * characters follow the prefix.
     */
    fun importedId(database: String, id: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$database\u0000$id".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "local-import-$digest"
    }

    suspend fun importExistingDrafts(context: Context) {
        val local = NorroVelDatabase.local(context)
        val databases = context.databaseList().filter { name ->
            name == "norrovel.db" || name.matches(Regex("brightnote-[a-f0-9]{64}\\.db"))
        }
        databases.forEach { database ->
            val drafts = NorroVelDatabase.named(context, database).notes().all().filter(::isDeviceDraft)
            local.withTransaction {
                drafts.forEach { note ->
                    val imported = importedId(database, note.id)
                    // Ids recorded as deleted are never imported again.
                    if (context.getSharedPreferences("deleted-local-notes", Context.MODE_PRIVATE).getBoolean(imported, false)) return@forEach
                    if (local.notes().get(imported) == null) local.notes().upsert(note.copy(imported, null))
                }
            }
        }
    }
}

/*
 * Storage access for notebooks and per-note preferences. Flow methods return observable lists,
 * while suspend methods read, count, save or delete single records by string id.
 */
package com.norrovel.app

import kotlinx.coroutines.flow.Flow

interface LibraryMetadataDao {
    fun notebooks(): Flow<List<NotebookEntity>>

    suspend fun allNotebooks(): List<NotebookEntity>

    suspend fun notebookNoteCount(id: String): Int

    suspend fun notebook(id: String): NotebookEntity?

    suspend fun saveNotebook(book: NotebookEntity)

    suspend fun deleteNotebook(id: String)

    fun favorites(): Flow<List<NotePreference>>

    suspend fun preference(id: String): NotePreference?

    suspend fun savePreference(value: NotePreference)

    suspend fun deletePreference(id: String)
}

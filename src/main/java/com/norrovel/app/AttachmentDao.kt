/*
 * Room data access for attachment rows, keyed by id and grouped by note. Reads come either as a
 * Flow that re-emits when the table changes or as one-shot suspend queries, both ordered by name.
 * Writes upsert whole rows, change only the state column, or delete by id or by note.
 */
package com.norrovel.app

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface AttachmentDao {
    @Query("SELECT * FROM attachments WHERE noteId = :noteId ORDER BY name")
    fun observeForNote(noteId: String): Flow<List<AttachmentEntity>>

    @Query("SELECT * FROM attachments WHERE noteId = :noteId ORDER BY name")
    suspend fun forNote(noteId: String): List<AttachmentEntity>

    @Query("SELECT * FROM attachments WHERE id = :id")
    suspend fun get(id: String): AttachmentEntity?

    @Upsert
    suspend fun upsert(item: AttachmentEntity)

    @Query("SELECT * FROM attachments")
    suspend fun all(): List<AttachmentEntity>

    /**
     * Counts the rows that share one local file path, so a shared file can be detected.
     */
    @Query("SELECT COUNT(*) FROM attachments WHERE localRelativePath = :path")
    suspend fun pathReferences(path: String): Int

    @Query("DELETE FROM attachments WHERE noteId = :noteId")
    suspend fun deleteForNote(noteId: String)

    @Query("DELETE FROM attachments WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * An unknown id matches no row and changes nothing.
     */
    @Query("UPDATE attachments SET state = :state WHERE id = :id")
    suspend fun updateState(id: String, state: String)
}

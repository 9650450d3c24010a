/*
 * Gives Room access to the notes table: full reads, both one-shot and observed, a title or body
 * substring search, and by-id upsert with replace on conflict, lookup, delete and body update.
 */
package com.norrovel.app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    @Query("SELECT * FROM notes")
    suspend fun all(): List<NoteEntity>

    @Query("SELECT * FROM notes")
    fun observeAll(): Flow<List<NoteEntity>>

    /**
     * The query sits between % wildcards, so any % or _ it contains acts as a LIKE pattern.
     * Matches come newest updatedAt first.
     */
    @Query(
        """
        SELECT * FROM notes
        WHERE title LIKE '%' || :query || '%'
           OR bodyHtml LIKE '%' || :query || '%'
        ORDER BY updatedAt DESC
        """
    )
    fun searchNotes(query: String): Flow<List<NoteEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: NoteEntity)

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun get(id: String): NoteEntity?

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE notes SET html = :html, localModified = :localModified WHERE id = :id")
    suspend fun updateEncryptedBody(id: String, html: String, localModified: Long)
}

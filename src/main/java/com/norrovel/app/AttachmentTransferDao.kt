/*
 * Storage access for attachment transfer records: a live Flow of every record, suspend reads, save
 * and deletes by id.
 */
package com.norrovel.app

import kotlinx.coroutines.flow.Flow

interface AttachmentTransferDao {
    fun observe(): Flow<List<AttachmentTransferEntity>>

    suspend fun all(): List<AttachmentTransferEntity>

    suspend fun get(id: String): AttachmentTransferEntity?

    suspend fun save(item: AttachmentTransferEntity)

    suspend fun delete(id: String)

    suspend fun deleteAttachment(id: String)
}

/*
 * Deletes one attachment transfer row by its id while holding the NasOperations mutex.
 */
package com.norrovel.app

import kotlinx.coroutines.sync.withLock

internal data class DeleteTransferRecord(
    private val database: NorroVelDatabase,
    private val task: AttachmentTransferEntity,
) {
    suspend operator fun invoke() {
        // This serializes the delete with other work that takes the same mutex.
        NasOperations.mutex.withLock {
            database.transfers().delete(task.id)
        }
    }
}

/*
 * Queues a download of one attachment by passing it to AttachmentTransferQueue with the "download"
 * kind.
 */
package com.norrovel.app

import android.content.Context

internal data class EnqueueDownloadTransfer(
    private val context: Context,
    private val database: NorroVelDatabase,
    private val entity: AttachmentEntity,
) {
    suspend operator fun invoke() {
        AttachmentTransferQueue.enqueue(context, database, entity, "download")
    }
}

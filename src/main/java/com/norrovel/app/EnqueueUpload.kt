/*
 * Queues an attachment on the shared transfer queue as an upload.
 */
package com.norrovel.app

import android.content.Context

suspend fun enqueueUpload(context: Context, db: NorroVelDatabase, attachment: AttachmentEntity) {
    AttachmentTransferQueue.enqueue(context, db, attachment, "upload")
}

package com.norrovel.app

internal suspend fun NasAttachments.clearCached(items: List<AttachmentEntity>) {
    // Transfer rows go before the attachment row for each id; a failure stops the loop with
    // earlier items already gone.
    items.forEach {
        db.transfers().deleteAttachment(it.id)
        db.attachments().delete(it.id)
    }
}

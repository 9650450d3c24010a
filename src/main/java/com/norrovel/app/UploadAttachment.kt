/*
 * Uploads item through service, throwing IllegalStateException when service is null.
 */
package com.norrovel.app

internal suspend fun uploadAttachment(service: EncryptedAttachments?, item: AttachmentEntity) {
    checkNotNull(service).upload(item)
}

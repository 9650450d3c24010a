/*
 * One attachment transfer record; a new record starts in "queued" with zero attempts.
 */
package com.norrovel.app

data class AttachmentTransferEntity(
    val id: String,
    val attachmentId: String,
    val direction: String,
    val state: String = "queued",
    val attempts: Int = 0,
    val message: String? = null
)

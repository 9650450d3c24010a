package com.norrovel.shared

/**
 * A note as the editor and the lists hold it. Timestamps are epoch milliseconds; a non-positive
 * [modified] counts as unknown. [deletedAttachmentIds] are the attachments the editor staged for
 * deletion, applied when the note is saved.
 */
data class RichNoteDocument(
    val id: String,
    val title: String,
    val html: String,
    val parentId: String? = null,
    val favorite: Boolean = false,
    val modified: Long = 0L,
    val created: Long? = null,
    val remoteModified: Long? = null,
    val remoteVersion: String? = null,
    val syncState: String? = null,
    val deletedAttachmentIds: List<String> = emptyList(),
)

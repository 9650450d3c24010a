/*
 * Holds one file attached to a note, starting in state local with no URI or remote id.
 */
package com.norrovel.app

data class NoteAttachment(
    val id: String,
    val noteId: String,
    val fileName: String,
    val mimeType: String,
    val size: Long,
    val localUri: String? = null,
    val remoteId: String? = null,
    val state: String = "local"
)

/*
 * Refreshes the attachments of one note through a new NasAttachments instance made on each call.
 */
package com.norrovel.app

import android.content.Context

private data class RefreshNoteAttachments(
    private val context: Context,
    private val database: NorroVelDatabase,
    private val noteId: String,
) {
    suspend operator fun invoke() {
        NasAttachments(context, database).refresh(noteId)
    }
}

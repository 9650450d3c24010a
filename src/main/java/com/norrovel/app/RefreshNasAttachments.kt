/*
 * Creates a NasAttachments helper and refreshes one note's attachments through it.
 */
package com.norrovel.app

import android.content.Context

suspend fun refreshNasAttachments(context: Context, db: NorroVelDatabase, noteId: String) {
    NasAttachments(context, db).refresh(noteId)
}

/*
 * Opens the note behind a rich document through a newly built NasAttachments helper and returns
 * whatever openFresh yields for the document's id, which may be null.
 */
package com.norrovel.app

import android.content.Context
import com.norrovel.shared.RichNoteDocument

class AppRootOpenNoteFresh(
    private val context: Context,
    private val database: NorroVelDatabase,
    private val target: RichNoteDocument,
) {

    suspend operator fun invoke(): NoteEntity? {
        val attachments = NasAttachments(context, database)
        return attachments.openFresh(target.id)
    }
}

/*
 * Looks up the stored note by the saved document's id, or null.
 */
package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

suspend fun loadCurrentNote(
    db: NorroVelDatabase,
    saved: RichNoteDocument,
): NoteEntity? {
    return db.notes().get(saved.id)
}

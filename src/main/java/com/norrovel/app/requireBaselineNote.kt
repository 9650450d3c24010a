/*
 * Returns the stored row for saved.id, throwing IllegalStateException when absent.
 */
package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

suspend fun requireBaselineNote(db: NorroVelDatabase, saved: RichNoteDocument): NoteEntity {
    return checkNotNull(db.notes().get(saved.id))
}

package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

suspend fun retryBaselineNote(db: NorroVelDatabase, saved: RichNoteDocument): NoteEntity {
    // Throws instead of returning null when the baseline note is missing.
    val baseline = checkNotNull(db.notes().get(saved.id))
    return baseline
}

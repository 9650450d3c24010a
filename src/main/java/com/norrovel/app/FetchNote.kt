/*
 * Reads one note row by id; unlike the unlock fetch, this one requires a database.
 */
package com.norrovel.app

internal suspend fun fetchNote(db: NorroVelDatabase, activeId: String): NoteEntity? {
    return db.notes().get(activeId)
}

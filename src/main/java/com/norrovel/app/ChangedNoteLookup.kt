/*
 * Adapts the note-station reader into a function that fetches one note by id.
 */
package com.norrovel.app

internal class ChangedNoteLookup(private val reader: NoteStationReadRepository) :
    ((String) -> RemoteNote) {
    override fun invoke(id: String): RemoteNote = reader.note(id)
}

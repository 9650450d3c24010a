package com.norrovel.app

internal class MissingNoteLookup(private val reader: NoteStationReadRepository) :
    ((String) -> RemoteNote) {
    /**
     * Each call fetches the note by id through the reader.
     */
    override fun invoke(id: String): RemoteNote = reader.note(id)
}

package com.norrovel.app

@Suppress("DEPRECATION")
internal class MissingNoteLookup(private val reader: NoteStationReadRepository) :
    ((String) -> RemoteNote) {
    /**
     * Each call fetches the note by id through the deprecated reader.
     */
    override fun invoke(id: String): RemoteNote = reader.note(id)
}

package com.norrovel.app

internal class MissingNotebookLookup(private val reader: NoteStationReadRepository) :
    ((String) -> RemoteNotebook) {
    /**
     * Each call fetches the notebook by id through the reader.
     */
    override fun invoke(id: String): RemoteNotebook = reader.notebook(id)
}

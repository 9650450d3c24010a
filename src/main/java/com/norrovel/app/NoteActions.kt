/*
 * Returns edited copies of a note item for favorite, trash, restore and notebook moves. Each copy
 * is marked pendingUpload, except that a conflict state is kept as it is.
 */
package com.norrovel.app

object NoteActions {
    fun toggleFavorite(n: NoteUiItem) = n.copy(favorite = !n.favorite, syncState = dirty(n.syncState))
    fun moveToTrash(n: NoteUiItem) = n.copy(deleted = true, syncState = dirty(n.syncState))
    fun restore(n: NoteUiItem) = n.copy(deleted = false, syncState = dirty(n.syncState))
    fun moveNotebook(n: NoteUiItem, notebookId: String?) =
        n.copy(notebookId = notebookId, syncState = dirty(n.syncState))
    private fun dirty(current: String) = if (current == "conflict") "conflict" else "pendingUpload"
}

/*
 * Adapts note entities to the shared delete check by passing each note's parent id and sync state.
 */
package com.norrovel.app

import com.norrovel.shared.NotebookPolicy

internal object NotebookDeletePolicy {
    fun hasBlockingNotes(notes: List<NoteEntity>, bookId: String, remote: Boolean): Boolean =
        NotebookPolicy.hasBlockingNotes(notes.map { it.parentId to it.syncState }, bookId, remote)
}

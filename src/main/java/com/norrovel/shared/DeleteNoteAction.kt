/*
 * Dispatches "delete" for the note's id through onAction, then sets the menu state to null.
 * deleteAction constructs and calls this in one step rather than returning it.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class DeleteNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("delete", note.id)
        menu.value = null
    }
}

internal fun deleteAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    DeleteNoteAction(onAction, note, menu)()

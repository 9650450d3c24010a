/*
 * Forwards "move" and the note's id to onAction before clearing the menu state, so the menu closes
 * only after the handler returns. moveAction runs it immediately.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class MoveNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("move", note.id)
        menu.value = null
    }
}

internal fun moveAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    MoveNoteAction(onAction, note, menu)()

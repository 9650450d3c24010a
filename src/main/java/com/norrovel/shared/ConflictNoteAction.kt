/*
 * Reports "conflict" with the note's id to onAction, then closes the menu by nulling its state.
 * resolveConflictAction runs this immediately and returns Unit, not a callback.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class ConflictNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("conflict", note.id)
        menu.value = null
    }
}

internal fun resolveConflictAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    ConflictNoteAction(onAction, note, menu)()

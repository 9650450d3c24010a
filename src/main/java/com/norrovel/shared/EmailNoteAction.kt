/*
 * Calls onAction with "email" and the note's id, then closes the note menu by clearing its state.
 * emailAction performs this on the spot, so it is not itself a deferred callback.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class EmailNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("email", note.id)
        menu.value = null
    }
}

internal fun emailAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    EmailNoteAction(onAction, note, menu)()

/*
 * Requests "info" for the note by calling onAction with its id, then nulls the menu state to close
 * the menu. infoAction executes this immediately.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class InfoNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("info", note.id)
        menu.value = null
    }
}

internal fun infoAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    InfoNoteAction(onAction, note, menu)()

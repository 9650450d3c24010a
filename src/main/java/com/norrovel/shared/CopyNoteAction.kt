/*
 * Forwards "copy" and the note's id to onAction and only afterwards clears the menu state, so a
 * handler that throws leaves the menu open. copyAction invokes it at once.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class CopyNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("copy", note.id)
        menu.value = null
    }
}

internal fun copyAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    CopyNoteAction(onAction, note, menu)()

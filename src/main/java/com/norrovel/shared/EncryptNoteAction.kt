/*
 * Passes "encrypt" plus the note's id to onAction, then nulls the shared menu state. encryptAction
 * runs the action immediately, and the menu closes only if onAction returns normally.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class EncryptNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("encrypt", note.id)
        menu.value = null
    }
}

internal fun encryptAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    EncryptNoteAction(onAction, note, menu)()

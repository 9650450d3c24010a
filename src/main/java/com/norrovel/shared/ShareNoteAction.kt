/*
 * Sends "share" with the note's id to onAction, then sets the menu state to null. shareAction
 * constructs and calls this right away instead of returning a callback.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class ShareNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("share", note.id)
        menu.value = null
    }
}

internal fun shareAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    ShareNoteAction(onAction, note, menu)()

/*
 * Sends "favorite" with the note's id to onAction, then clears the menu state. favoriteAction
 * builds the action and invokes it at once, returning Unit.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class FavoriteNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("favorite", note.id)
        menu.value = null
    }
}

internal fun favoriteAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    FavoriteNoteAction(onAction, note, menu)()

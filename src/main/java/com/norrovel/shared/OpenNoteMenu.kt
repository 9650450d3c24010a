/*
 * Marks this note's menu as open by storing its id. The state holds a single id, so any other open
 * menu closes.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

internal class OpenNoteMenu(
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = note.id
    }
}

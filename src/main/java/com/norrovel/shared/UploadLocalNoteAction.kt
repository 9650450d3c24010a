/*
 * Forwards the "uploadLocal" key and the note's id to onAction, then clears the menu state.
 * uploadToNasAction runs this immediately, and its key differs from the "upload" sent by
 * retryUploadAction.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class UploadLocalNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("uploadLocal", note.id)
        menu.value = null
    }
}

internal fun uploadToNasAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    UploadLocalNoteAction(onAction, note, menu)()

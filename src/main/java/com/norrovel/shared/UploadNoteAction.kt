/*
 * Sends "upload" and the note's id to onAction, then nulls the menu state. retryUploadAction
 * invokes it at once and returns Unit rather than a reusable callback.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

private class UploadNoteAction(
    private val onAction: (String, String) -> Unit,
    private val note: LibraryNote,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onAction("upload", note.id)
        menu.value = null
    }
}

internal fun retryUploadAction(onAction: (String, String) -> Unit, note: LibraryNote, menu: MutableState<String?>) =
    UploadNoteAction(onAction, note, menu)()

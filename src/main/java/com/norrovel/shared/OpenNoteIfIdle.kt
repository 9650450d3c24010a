/*
 * Wraps opening a note in a guard object and returns it as a deferred callback, unlike the menu
 * actions, which run at once.
 */
package com.norrovel.shared

private class OpenNoteIfIdle(
    private val busy: Boolean,
    private val onOpen: (String) -> Unit,
    private val note: LibraryNote,
) : () -> Unit {
    override fun invoke() {
        // busy is fixed when the callback is built, so a callback created while busy stays inert
        // until it is recreated.
        if (!busy) {
            onOpen(note.id)
        }
    }
}

/** Card click: opens [note] through [onOpen] unless busy. */
internal fun OpenNoteAction(busy: Boolean, onOpen: (LibraryNote) -> Unit, note: LibraryNote): () -> Unit =
    OpenNoteIfIdle(busy, { onOpen(note) }, note)

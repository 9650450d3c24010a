/*
 * Keeps notes matching one filter, in their original order.
 */
package com.norrovel.app

object NoteFilterPolicy {
    fun apply(notes: List<NoteUiItem>, filter: NoteFilter): List<NoteUiItem> = notes.filter { note ->
        when (filter) {
            NoteFilter.ALL -> !note.deleted
            NoteFilter.FAVORITES -> !note.deleted && note.favorite
            // Case-insensitive substring test on the raw HTML.
            NoteFilter.CHECKLISTS -> !note.deleted && note.html.contains("checkbox", ignoreCase = true)
            // Only trash admits deleted notes.
            NoteFilter.TRASH -> note.deleted
        }
    }
}

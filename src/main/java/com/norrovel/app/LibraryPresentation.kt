/*
 * Turns a note list into LibraryCount totals.
 */
package com.norrovel.app

object LibraryPresentation {
    /**
     * Conflicts include trashed notes; checklists are live notes whose html contains "checkbox",
     * ignoring case.
     */
    fun counts(notes: List<NoteUiItem>) =
        LibraryCount(
            all = notes.count { !it.deleted },
            favorites = notes.count { !it.deleted && it.favorite },
            checklists = notes.count { !it.deleted && it.html.contains("checkbox", true) },
            trash = notes.count { it.deleted },
            conflicts = notes.count { it.syncState == "conflict" },
        )
}

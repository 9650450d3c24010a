/*
 * Holds one note's display fields; syncState is a string that defaults to "clean".
 */
package com.norrovel.app

data class NoteUiItem(
    val id: String,
    val title: String,
    val html: String,
    val notebookId: String? = null,
    val favorite: Boolean = false,
    val deleted: Boolean = false,
    val syncState: String = "clean",
)

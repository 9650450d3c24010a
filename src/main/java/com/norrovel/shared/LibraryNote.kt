package com.norrovel.shared

/**
 * One card of the note list: what the card shows and what decides its menu items. meta is a ready
 * line such as the modification time, or null for none.
 */
data class LibraryNote(
    val id: String,
    val title: String,
    val preview: String,
    val meta: String?,
    val favorite: Boolean,
    val encrypted: Boolean,
    val readOnly: Boolean,
    val syncState: String,
    val canDelete: Boolean,
)

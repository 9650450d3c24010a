package com.norrovel.shared

/** One note as the list policy sees it: plain text for search, times in milliseconds. */
data class NoteListEntry(
    val id: String,
    val title: String,
    val text: String,
    val parentId: String?,
    val favorite: Boolean,
    val modified: Long,
    val created: Long?,
) {
    /** The body text a query is matched against (empty for encrypted notes). */
    val searchableText: String get() = text
}

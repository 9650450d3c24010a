/*
 * Favorite flag for one note, keyed by its note id.
 */
package com.norrovel.app

data class NotePreference(val noteId: String, val favorite: Boolean)

package com.norrovel.shared

/** Orders of the note list: by modification time, by title, or by creation time. */
enum class NoteListSort { UPDATED, TITLE, CREATED }

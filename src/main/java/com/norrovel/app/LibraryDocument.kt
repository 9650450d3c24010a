package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

/** A stored note as the lists and the editor hold it; [favorite] comes from the note preferences. */
fun libraryDocument(note: NoteEntity, favorite: Boolean) = RichNoteDocument(
    id = note.id,
    title = note.title,
    html = note.html,
    parentId = note.parentId,
    favorite = favorite,
    modified = NoteListPolicy.modified(note),
    created = note.createdAt,
    remoteModified = note.remoteModified,
    remoteVersion = note.remoteVersion,
    syncState = note.syncState,
)

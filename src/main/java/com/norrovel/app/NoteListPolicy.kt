/*
 * Adapts app notes to the shared list rules. modified passes remote and local times plus whether
 * sync state is "clean" to the shared policy. select turns each document into a NoteListEntry,
 * lets SharedNoteListPolicy filter and order them, then maps the returned ids back to the original
 * documents.
 */
package com.norrovel.app

import com.norrovel.shared.NoteListEntry
import com.norrovel.shared.NoteListSort
import com.norrovel.shared.RichNoteDocument
import com.norrovel.shared.SharedNoteListPolicy

/** 将笔记映射到共享查询语义。 */
object NoteListPolicy {
    fun modified(note: NoteEntity): Long = SharedNoteListPolicy.modified(
        remote = note.remoteModified,
        local = note.localModified,
        clean = note.syncState == "clean"
    )

    /**
     * Ascending defaults to true only for TITLE sort, so other sorts list in descending order
     * unless the caller says otherwise.
     */
    fun select(
        notes: List<RichNoteDocument>,
        query: String,
        favorites: Boolean,
        parent: String?,
        sort: NoteListSort,
        ascending: Boolean = sort == NoteListSort.TITLE
    ): List<RichNoteDocument> {
        val documentsByID = notes.associateBy { it.id }
        return SharedNoteListPolicy.select(
            notes.map {
                // Encrypted bodies get empty text, so a query never matches their content.
                NoteListEntry(
                    id = it.id,
                    title = it.title,
                    text = if (EncryptedNoteBody.isEncrypted(it.html)) "" else NoteText.plainText(it.html),
                    parentId = it.parentId,
                    favorite = it.favorite,
                    modified = it.modified,
                    created = it.created
                )
            },
            query = query,
            favorites = favorites,
            parent = parent,
            sort = sort,
            ascending = ascending
        ).map {
            // getValue throws if a returned id was not in the input; with duplicate ids, the last
            // document wins.
            documentsByID.getValue(it.id)
        }
    }
}

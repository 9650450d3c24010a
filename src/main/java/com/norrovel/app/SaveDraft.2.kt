package com.norrovel.app

import com.norrovel.shared.RichNoteDocument

/**
 * Keeps only the draft title; the HTML comes from html.
 */
suspend fun saveDraft(
    saver: EncryptedNoteSave,
    old: NoteEntity,
    draft: RichNoteDocument,
    html: String,
    secret: String
): NoteEntity = saver.draft(old, draft.title, html, secret)

/*
 * Finds which of the document's deleted attachment ids have no local trace left.
 */
package com.norrovel.app

import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RichNoteDocument

suspend fun alreadyDeletedIds(
    entity: NoteEntity,
    secret: String,
    document: RichNoteDocument,
    database: NorroVelDatabase
): List<String> {
    val body = EncryptedNoteBody.decrypt(entity.html, secret)
    // An id is kept only if no attachment row of the note links it in the new html and removing it
    // leaves the decrypted stored body unchanged.
    return document.deletedAttachmentIds.filter { id ->
        !database.attachments().forNote(entity.id).any { AttachmentPreview.matchesLink(it, id, document.html) } &&
            EditorAttachmentMarkup.removeReferences(body, listOf(id)) == body
    }
}

package com.norrovel.app

internal suspend fun copyLocalAttachments(
    target: NorroVelDatabase,
    copy: NoteEntity,
    copied: Map<AttachmentEntity, String>,
) {
    // The note row is written before its attachments, so each attachment points at a note that
    // already exists.
    target.notes().upsert(copy)
    // Remote fields are cleared so each copy is a local-only record under its new id; the file
    // itself is shared.
    copied.forEach { (attachment, newId) ->
        target.attachments().upsert(
            attachment.copy(
                id = newId,
                noteId = copy.id,
                state = "ready",
                remoteRef = null,
            ),
        )
    }
}

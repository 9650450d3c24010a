package com.norrovel.app

private suspend fun copyLocalAttachments(
    target: NorroVelDatabase,
    copy: NoteEntity,
    copied: Map<AttachmentEntity, String>,
) {
    // The note row is written before its attachments, so each attachment points at a note that
    // already exists.
    target.notes().upsert(copy)
    // Remote fields are cleared so each copy is a local-only file at its new path.
    copied.forEach { (attachment, newPath) ->
        target.attachments().upsert(
            attachment.copy(
                noteId = copy.id,
                localRelativePath = newPath,
                state = "ready",
                remoteRef = null,
            ),
        )
    }
}

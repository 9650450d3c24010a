package com.norrovel.app

import com.norrovel.shared.EditorAttachmentMarkup
import java.util.UUID

object ShareImportRepository {
    /**
     * A new phone note: a "local-" id and no remote time, so it is a device draft. The first line
     * is the title, and each non-blank line becomes an escaped paragraph.
     */
    fun toLocalNote(payload: SharePayload, now: Long = System.currentTimeMillis()): NoteEntity {
        // A stream-only share has no text, which gives an empty body and title. The title is the
        // first non-blank line, not simply the first line.
        val text = payload.text.orEmpty()
        // A null from prepare fails here instead of producing a missing note.
        return checkNotNull(
            LocalNoteSave.prepare(
                existing = null,
                id = "local-${UUID.randomUUID()}",
                parentId = null,
                title = EditorTitle.normalize(text.lineSequence().firstOrNull(String::isNotBlank).orEmpty()),
                html = EditorAttachmentMarkup.transcript(text),
                remoteModified = null,
                now = now,
            ),
        )
    }
}

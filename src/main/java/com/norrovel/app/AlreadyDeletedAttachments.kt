package com.norrovel.app

import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RichNoteDocument

/** 重试时只确认当前库中已无记录、且基线正文中也已无引用的附件。 */
internal suspend fun alreadyDeletedAttachments(
    saved: RichNoteDocument,
    db: NorroVelDatabase,
    retryBaseline: NoteEntity,
): List<String> = saved.deletedAttachmentIds.filter { id ->
    db.attachments().forNote(saved.id).none { AttachmentPreview.matchesLink(it, id, saved.html) } &&
        EditorAttachmentMarkup.removeReferences(retryBaseline.html, listOf(id)) == retryBaseline.html
}

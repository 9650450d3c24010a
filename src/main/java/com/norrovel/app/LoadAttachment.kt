/*
 * Resolves an attachment link in a note to its database record, refreshing NAS records once when
 * nothing matches. It downloads the file when only a remote copy exists, then returns the re-read
 * record.
 */
package com.norrovel.app

import android.content.Context
import com.norrovel.shared.RichNoteDocument

internal suspend fun loadAttachment(
    space: NotebookSpace,
    context: Context,
    db: NorroVelDatabase,
    doc: RichNoteDocument,
    localId: String,
): AttachmentEntity {
    // On the NAS, refresh the note's attachment records once before giving up.
    val resolved = db.findAttachment(doc, localId) ?: (if (space == NotebookSpace.NAS) {
        NasAttachments(context, db).refresh(doc.id)
        db.findAttachment(doc, localId)
    } else {
        null
    }) ?: error("附件记录不存在或已被移除")

    // A missing local file is downloaded only when a remote reference exists; otherwise the record
    // is returned without a file.
    if (AttachmentFiles.localFile(context, resolved.localRelativePath) == null &&
        resolved.remoteRef != null
    ) {
        NasAttachments(context, db).download(resolved)
    }

    // Re-reads by id so the returned record reflects whatever the download stored.
    return db.attachments().get(resolved.id) ?: error("附件已被移除")
}

private suspend fun NorroVelDatabase.findAttachment(
    document: RichNoteDocument,
    linkId: String,
): AttachmentEntity? {
    val matches = attachments().forNote(document.id).filter {
        AttachmentPreview.matchesLink(it, linkId, document.html)
    }
    // Two or more matching records throw rather than picking one; no match returns null.
    check(matches.size <= 1) { "附件身份不明确，请同步后重试" }
    return matches.singleOrNull()
}

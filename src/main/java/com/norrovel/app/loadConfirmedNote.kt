/*
 * Confirms a note is on the NAS. A clean note with a remote version has its unpublished linked
 * attachments uploaded, then is re-read and must still match.
 */
package com.norrovel.app

import android.content.Context

suspend fun loadConfirmedNote(
    persisted: NoteEntity,
    uploadingAttachments: () -> Unit,
    context: Context,
    db: NorroVelDatabase,
): NoteEntity {
    check(persisted.syncState == "clean" && persisted.remoteVersion != null) {
        "NAS 正文尚未确认，草稿已保留"
    }
    // Invoked once, before any upload begins.
    uploadingAttachments()
    val attachments = NasAttachments(context, db)
    AttachmentTransferPolicy.unpublishedLinked(persisted.html, db.attachments().forNote(persisted.id)).forEach { attachment ->
        attachments.upload(attachment)
        db.transfers().delete("upload:${attachment.id}")
    }
    check(attachments.allLinkedPublished(persisted)) { "附件尚未全部保存到 NAS，请核对后重试" }
    val confirmed = checkNotNull(db.notes().get(persisted.id))
    // Compares against the copy taken before upload, so a change to state, HTML or title fails
    // instead of returning changed data.
    check(confirmed.syncState == "clean" && confirmed.html == persisted.html && confirmed.title == persisted.title) {
        "NAS 正文已变化，请同步核对"
    }
    return confirmed
}

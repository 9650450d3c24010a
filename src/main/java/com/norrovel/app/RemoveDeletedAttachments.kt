/*
 * For each distinct deleted attachment id, finds the note's matching attachment records and
 * requires exactly one unless the stored body no longer references it. NAS attachments with a
 * remote reference or an unfinished upload go to NasAttachments; the rest are deleted in a
 * transaction under the shared mutex, then their local file is cleaned up.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RichNoteDocument
import kotlinx.coroutines.sync.withLock

/** 删除已保存文档中标记删除的附件：NAS 上已有或正在上传的交给 NasAttachments，其余在锁内删除记录并清理未被引用的本地文件。 */
internal suspend fun removeDeletedAttachments(
    saved: RichNoteDocument,
    db: NorroVelDatabase,
    space: NotebookSpace,
    context: Context,
) {
    for (id in saved.deletedAttachmentIds.distinct()) {
        val records = db.attachments().forNote(saved.id)
            .filter { AttachmentPreview.matchesLink(it, id, saved.html) }
        if (records.isEmpty()) {
            val stored = db.notes().get(saved.id)
            // checkNotNull throws if the note row is missing.
            val cleaned = EditorAttachmentMarkup.removeReferences(checkNotNull(stored).html, listOf(id))
            // An unchanged body means no reference remains, so the id is skipped; otherwise it
            // falls through with zero records and fails the check below.
            if (cleaned == db.notes().get(saved.id)?.html) continue
        }
        // Zero or several matches throw IllegalStateException, aborting the remaining ids.
        check(records.size == 1) { "待删除附件记录不明确，请同步核对" }
        val attachment = records.single()
        if (space == NotebookSpace.NAS && (attachment.remoteRef != null || attachment.state in setOf("uploadUnknown", "uploading"))) {
            NasAttachments(context, db).remove(attachment, null)
        } else NasOperations.mutex.withLock { db.withTransaction { deleteAttachmentEffect(db, saved, attachment) }; AttachmentFiles.deleteIfUnreferenced(context, attachment.localRelativePath) }
    }
}

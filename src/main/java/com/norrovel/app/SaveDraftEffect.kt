/*
 * Saves the current draft, then points the attachment state at this note with no pending insert
 * and no HTML callback. If the save fails for any reason other than cancellation, it shows an
 * error instead. The saving flag is cleared either way.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableState
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException

internal suspend fun saveDraftEffect(
    editorVm: EditorViewModel,
    draft: RichNoteDocument,
    doc: RichNoteDocument,
    attachmentInsert: MutableState<EditorInsert?>,
    attachmentInsertHtml: MutableState<((String) -> Unit)?>,
    attachmentNote: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        editorVm.saveNow(
            id = draft.id,
            parentId = doc.parentId,
            title = draft.title,
            html = draft.html,
            remoteModified = doc.remoteModified,
            baseVersion = doc.remoteVersion,
        )
        // Unlike insertAttachmentEffect, both insert values are set to null here while the note id
        // is still recorded.
        setAttachmentInsert(attachmentInsert, null)
        setAttachmentInsertHtml(attachmentInsertHtml, null)
        setAttachmentNote(attachmentNote, draft.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        editorVm.error.value = "本地草稿保存失败，请重试后再操作附件"
    } finally {
        setSaving(saving, false)
    }
}

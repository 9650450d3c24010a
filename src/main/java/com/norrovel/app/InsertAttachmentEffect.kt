/*
 * Saves the current draft before an attachment is inserted, then stores the pending insert, its
 * HTML callback and the note id in shared Compose state. If the save fails for any reason other
 * than cancellation, it shows an error instead. The saving flag is cleared either way.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableState
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException

internal suspend fun insertAttachmentEffect(
    editorVm: EditorViewModel,
    draft: RichNoteDocument,
    doc: RichNoteDocument,
    insert: EditorInsert,
    insertHtml: (String) -> Unit,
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
        setAttachmentInsert(attachmentInsert, insert)
        setAttachmentInsertHtml(attachmentInsertHtml, insertHtml)
        setAttachmentNote(attachmentNote, draft.id)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as a save
        // error.
        throw e
    } catch (e: Exception) {
        editorVm.error.value = "请先完成笔记保存，再插入图片或附件"
    } finally {
        setSaving(saving, false)
    }
}

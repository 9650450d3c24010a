/*
 * Loads an attachment on the IO dispatcher and opens it in an external app, but only while the
 * same note is still being edited. Failures become editor error messages, and the opening-job
 * state is always cleared at the end.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norrovel.shared.RichNoteDocument
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun openAttachmentEffect(
    doc: RichNoteDocument,
    context: Context,
    editorVm: EditorViewModel,
    space: NotebookSpace,
    db: NorroVelDatabase,
    id: String,
    editing: MutableState<RichNoteDocument?>,
    openingAttachment: MutableState<Job?>,
) {
    try {
        val item = withContext(Dispatchers.IO) {
            loadAttachment(space, context, db, doc, id)
        }
        // If another note, or none, is now being edited, the attachment is loaded but not opened,
        // and the error stays as it was.
        if (editingDocument(editing)?.id == doc.id) {
            if (!AttachmentFiles.open(context, item)) {
                error("没有可打开此附件的应用，请安装支持该文件类型的工具")
            }
            editorVm.error.value = null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // IllegalStateException messages are shown as they are, including the no-app message from
        // error(); any other exception gets a generic message.
        editorVm.error.value = if (e is IllegalStateException) e.message else
            "附件下载或打开失败，请重试"
    } finally {
        setOpeningAttachment(openingAttachment, null)
    }
}

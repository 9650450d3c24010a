/*
 * Saves the draft with the original document's parent and remote version, then closes the editor
 * for the library; on failure it sets an error and stays in the editor.
 */
package com.norrovel.app

import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException

internal suspend fun saveDraft(
    editorVm: EditorViewModel,
    draft: RichNoteDocument,
    doc: RichNoteDocument,
    setEditing: (RichNoteDocument?) -> Unit,
    setScreen: (Screen) -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        editorVm.saveNow(
            draft.id,
            doc.parentId,
            draft.title,
            draft.html,
            doc.remoteModified,
            doc.remoteVersion,
        )
        setEditing(null)
        setScreen(Screen.LIBRARY)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        editorVm.error.value = "本地草稿保存失败：${error.message?.takeIf(String::isNotBlank) ?: "请重试"}；请留在编辑页"
    } finally {
        // The saving flag is cleared on every outcome, cancellation included.
        setSaving(false)
    }
}

/**
 * Uses the draft's title but the separately passed html.
 */
suspend fun saveDraft(
    saver: EncryptedNoteSave,
    old: NoteEntity,
    draft: RichNoteDocument,
    html: String,
    secret: String
): NoteEntity = saver.draft(old, draft.title, html, secret)

/*
 * Each function assigns a value to, or reads the value of, the one MutableState holder it is
 * handed, with no checks. Because the holder itself is passed, any composable reading that state
 * recomposes after a setter runs, and null is stored as given.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableState
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import kotlinx.coroutines.Job

// The editor route's state as its effects (insert, draft, open attachment) read and set it.

internal fun setAttachmentInsert(state: MutableState<EditorInsert?>, value: EditorInsert?) { state.value = value }

internal fun setAttachmentInsertHtml(state: MutableState<((String) -> Unit)?>, value: ((String) -> Unit)?) { state.value = value }

internal fun setAttachmentNote(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setOpeningAttachment(state: MutableState<Job?>, value: Job?) { state.value = value }

internal fun editingDocument(state: MutableState<RichNoteDocument?>): RichNoteDocument? = state.value

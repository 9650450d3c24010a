package com.norrovel.app

import androidx.compose.runtime.MutableState
import com.norrovel.shared.EditorInsert
import kotlinx.coroutines.Job

// Setters for the editor route's attachment state, as the insert, draft and open effects use them.
internal fun setAttachmentInsert(state: MutableState<EditorInsert?>, insert: EditorInsert?) { state.value = insert }

internal fun setAttachmentInsertHtml(state: MutableState<((String) -> Unit)?>, insertHtml: ((String) -> Unit)?) { state.value = insertHtml }

internal fun setAttachmentNote(state: MutableState<String?>, noteId: String?) { state.value = noteId }

internal fun setSaving(state: MutableState<Boolean>, saving: Boolean) { state.value = saving }

internal fun setOpeningAttachment(state: MutableState<Job?>, job: Job?) { state.value = job }

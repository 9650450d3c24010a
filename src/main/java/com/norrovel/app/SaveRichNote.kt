/*
 * Saves an edited rich note. It first removes deleted attachments, then stores the cleaned HTML
 * through the editor view model. In NAS space it uploads when needed and confirms the result.
 * Finally it publishes the outcome through the caller's Compose state holders: editing gets the
 * stored document, savedImages the preview images, saveNotice and saveRevision mark success, and
 * editorVm.error receives any failure. The finally block clears saving and saveProgress on
 * success, failure and cancellation alike.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRichNote(
    saved: RichNoteDocument, editorVm: EditorViewModel, doc: RichNoteDocument, space: NotebookSpace, libraryVm: LibraryViewModel,
    saveProgress: MutableState<String?>, db: NorroVelDatabase, context: Context, editing: MutableState<RichNoteDocument?>,
    savedImages: MutableState<Triple<String, String, Map<String, String>>?>, saveNotice: MutableState<String?>,
    saveRevision: MutableIntState, saving: MutableState<Boolean>,
) {
    // Set by the NAS confirmation step once the note body is stored but attachments are still local only.
    var keptLocally = false
    try {
        // If any attachment was already deleted according to alreadyDeletedAttachments, this first
        // save uses the baseline's remote timestamp and version instead of doc's.
        if (saved.deletedAttachmentIds.isNotEmpty()) {
            saveProgress.value = "正在删除附件并核对 NAS…"
            val baseline = withContext(Dispatchers.IO) { requireBaselineNote(db, saved) }
            val externallyDeleted = withContext(Dispatchers.IO) { alreadyDeletedAttachments(saved, db, baseline) }
            val afterDeletion = EditorAttachmentMarkup.removeReferences(saved.html, externallyDeleted)
            editorVm.saveNow(saved.id, doc.parentId, saved.title, afterDeletion, if (externallyDeleted.isEmpty()) doc.remoteModified else baseline.remoteModified, if (externallyDeleted.isEmpty()) doc.remoteVersion else baseline.remoteVersion)
            withContext(Dispatchers.IO) { removeDeletedAttachments(saved, db, space, context) }
        }
        // The baseline is loaded again after the deletion step. When it is null, the save below
        // falls back to doc's remote values.
        val baseline = withContext(Dispatchers.IO) { loadBaseline(db, saved) }
        // Deleted references are stripped before legacy images are upgraded. Because changed
        // compares this stored form with doc.html, a markup-only upgrade also counts as a change.
        val storedHtml = EditorAttachmentMarkup.upgradeLegacyImages(EditorAttachmentMarkup.removeReferences(saved.html, saved.deletedAttachmentIds))
        val changed = saved.title != doc.title || storedHtml != doc.html
        editorVm.saveNow(saved.id, doc.parentId, saved.title, storedHtml, baseline?.remoteModified ?: doc.remoteModified, baseline?.remoteVersion ?: doc.remoteVersion)
        val local = withContext(Dispatchers.IO) { loadCurrentNote(db, saved) }
        // In NAS space the note is uploaded when its content changed or the local row is not
        // "clean". Otherwise the local row is used as is, and a null here fails at the
        // checkNotNull below.
        val confirmed = if (space == NotebookSpace.NAS && (changed || local?.syncState != "clean")) libraryVm.uploadNow(saved.id) else local
        val target = checkNotNull(confirmed) { "笔记尚未保存，请重试" }
        editing.value = saved.copy(id = target.id, title = target.title, html = target.html, modified = NoteListPolicy.modified(target), parentId = target.parentId, syncState = target.syncState, remoteVersion = target.remoteVersion, remoteModified = target.remoteModified, created = target.createdAt)
        // loadConfirmedNote may run the callback that sets keptLocally, which selects the
        // alternate error message if a later step throws.
        val finalEntity = if (space == NotebookSpace.NAS) withContext(Dispatchers.IO) { loadConfirmedNote(target, { keptLocally = true }, context, db) } else target
        editing.value = editing.value?.copy(syncState = finalEntity.syncState, remoteVersion = finalEntity.remoteVersion, remoteModified = finalEntity.remoteModified)
        // A failure to load previews yields an empty map instead of failing the save. Cancellation
        // is still rethrown.
        val refreshed = try {
            withContext(Dispatchers.IO) { loadPreviewImages(context, db, finalEntity) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            emptyMap()
        }
        savedImages.value = Triple(finalEntity.id, finalEntity.html, refreshed)
        saveNotice.value = "保存成功"
        // The counter rises on every success, so observers see each save even when the other
        // values are unchanged.
        saveRevision.intValue = saveRevision.intValue + 1
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // A missing or blank exception message is replaced by a generic hint.
        editorVm.error.value = if (keptLocally) "正文已保存，附件上传未完成；本机附件已保留，请核对后重试" else "保存失败：${e.message?.takeIf(String::isNotBlank) ?: "请检查连接后重试"}；本地草稿已保留"
    } finally { saving.value = false; saveProgress.value = null }
}

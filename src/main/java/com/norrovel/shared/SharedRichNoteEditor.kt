/*
 * Runs the note editor as a two-mode screen, preview or editing, over surfaces supplied by the
 * platform. Title and HTML are held locally, and actions that hand the note out go through
 * withLatest, which captures the editing surface's HTML first. Save status comes from the caller
 * as saving, progress, error, notice and saveRevision, and a positive saveRevision ends editing.
 * Going back sends the latest note to onDraft when it differs from the document or no close
 * handler exists; otherwise it calls onClose.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The note editor's screen, free of platform views: the platform supplies the editing surface
 * ([editorContent]), the read-only preview ([previewContent]) and the audio cards. It starts in
 * preview mode, except for a note without title and body. Saving and drafting first capture the
 * editing surface's latest HTML through [actions].
 */
@Composable
fun SharedRichNoteEditor(
    document: RichNoteDocument,
    actions: VisualEditorActions,
    readingSize: Int,
    toText: (String) -> String,
    editorContent: @Composable (html: String, modifier: Modifier, enabled: Boolean, secret: Boolean, changed: (String) -> Unit) -> Unit,
    previewContent: @Composable (html: String, modifier: Modifier, findExpanded: Boolean, onFindExpanded: (Boolean) -> Unit) -> Unit,
    trailingAction: @Composable (RichNoteDocument) -> Unit,
    audioCards: @Composable (html: String, onHtmlChange: (String) -> Unit) -> Unit,
    status: String,
    timestamp: String?,
    nas: Boolean,
    sensitive: Boolean,
    readOnly: Boolean,
    saveRevision: Int,
    saveError: String?,
    saveNotice: String?,
    saving: Boolean,
    saveProgress: String?,
    onClose: (() -> Unit)?,
    onErrorBack: ((RichNoteDocument) -> Unit)?,
    onCancelSaving: (() -> Unit)?,
    onShare: ((RichNoteDocument) -> Unit)?,
    onEncrypt: ((RichNoteDocument) -> Unit)?,
    onDraft: (RichNoteDocument) -> Unit,
    onAttachments: ((RichNoteDocument) -> Unit)?,
    onInsert: ((EditorInsert, RichNoteDocument) -> Unit)?,
    insertOptions: Set<EditorInsert>,
    onSave: (RichNoteDocument) -> Unit,
) {
    // Keyed on id and title, so a new title from the caller, such as after a save, replaces the
    // local one. Any unsaved local edit to that field is discarded.
    var title by remember(document.id, document.title) { mutableStateOf(document.title) }
    // Same rule for the body: a changed document.html overwrites local HTML edits.
    var html by remember(document.id, document.html) { mutableStateOf(document.html) }
    // Keyed only on the id, so reloading the same note keeps the current mode. A writable note
    // with an empty title and body opens in editing mode.
    var editing by remember(document.id) { mutableStateOf(!readOnly && document.title.isEmpty() && document.html.isEmpty()) }
    // The find bar starts closed for each note. The insert menu state below is not keyed, so it
    // outlives a note change.
    var findExpanded by remember(document.id) { mutableStateOf(false) }
    var insertMenu by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition from the local title and HTML, with the other fields kept from
    // document.
    val current = document.copy(title = title, html = html)
    // The surface may hold edits newer than its last change report, so they are read first.
    val withLatest: ((RichNoteDocument) -> Unit) -> Unit = { done ->
        if (editing) actions.capture { latest -> html = latest; done(document.copy(title = title, html = latest)) }
        else done(current)
    }
    // A successful save returns to the preview.
    LaunchedEffect(saveRevision) { if (saveRevision > 0) editing = false }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back is disabled while saving.
            IconButton(
                enabled = !saving,
                onClick = {
                    // Leaving with changes keeps them as a draft; without changes it only closes.
                    withLatest { latest ->
                        val close = onClose
                        // Only title and HTML are compared. For example, an unchanged title with
                        // edited HTML goes to onDraft. With no onClose, even an unchanged note
                        // goes to onDraft.
                        if (close == null || latest.title != document.title || latest.html != document.html) onDraft(latest) else close()
                    }
                },
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(status, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1)
            // Find is offered only in preview and toggles the find bar that previewContent draws.
            if (!editing) {
                IconButton(onClick = { findExpanded = !findExpanded }) { Icon(Icons.Filled.Search, contentDescription = "查找正文") }
            }
            // Each optional action shows only when its callback is non-null and receives the note
            // after capture.
            onShare?.let { share ->
                IconButton(enabled = !saving, onClick = { withLatest(share) }) { Icon(Icons.Filled.Share, contentDescription = "分享") }
            }
            // Encrypt is also hidden for read-only notes.
            onEncrypt?.let { encrypt ->
                if (!readOnly) IconButton(enabled = !saving, onClick = { withLatest(encrypt) }) { Icon(Icons.Filled.Lock, contentDescription = "加密") }
            }
            onAttachments?.let { open ->
                IconButton(enabled = !saving, onClick = { withLatest(open) }) { Icon(Icons.Filled.AttachFile, contentDescription = "附件") }
            }
            // The trailing action gets current, not captured HTML, so while editing it may lag
            // behind the surface.
            trailingAction(current)
            if (!readOnly) {
                // Leaving editing captures the surface's HTML before switching, so no typed text
                // is lost; entering editing only flips the flag.
                IconButton(
                    enabled = !saving,
                    onClick = { if (editing) withLatest { latest -> editing = false; html = latest.html } else editing = true },
                ) {
                    if (editing) Icon(Icons.Filled.Visibility, contentDescription = "预览")
                    else Icon(Icons.Filled.Edit, contentDescription = "编辑")
                }
                // Save is hidden for read-only notes. The saved copy carries title and HTML from
                // the capture and every other field, including deletedAttachmentIds, from
                // document.
                TextButton(enabled = !saving, onClick = { withLatest(onSave) }) { Text(if (nas) "保存到 NAS" else "保存") }
            }
        }
        // The count is the String length of the trimmed plain text, hidden for sensitive notes.
        // With a null timestamp and a sensitive note the list is empty, and the details line is
        // skipped.
        val details = listOfNotNull(timestamp, "${toText(html).trim().length} 字".takeUnless { sensitive }).joinToString(" · ")
        if (details.isNotEmpty()) {
            Text(details, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The progress line uses the caller's text or a default; cancel shows only when
        // onCancelSaving is given.
        if (saving) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(saveProgress ?: "正在保存…", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                onCancelSaving?.let { cancel -> TextButton(onClick = cancel) { Text("取消") } }
            }
        }
        // The error row may offer a way back to the list, which also captures the latest HTML
        // first.
        saveError?.let { error ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                onErrorBack?.let { back -> TextButton(enabled = !saving, onClick = { withLatest(back) }) { Text("返回列表") } }
            }
        }
        // A notice shows only when there is no error and no save is running.
        if (saveError == null && !saving) saveNotice?.let { notice ->
            Text(notice, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        // Outside editing the field is disabled but keeps the onSurface text colour, so the title
        // reads normally. Its size is readingSize + 4, so 16 gives 20sp.
        TextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = editing && !saving,
            placeholder = { Text("标题") },
            singleLine = true,
            textStyle = TextStyle(fontSize = (readingSize + 4).sp),
            colors = TextFieldDefaults.colors(
                unfocusedContainerColor = Color.Transparent,
                focusedContainerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
                disabledTextColor = MaterialTheme.colorScheme.onSurface,
            ),
        )
        if (editing) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each button sends its command name to the surface, and that name also serves as
                // the button's description.
                listOf(
                    FormattingIcons.bold to "bold", FormattingIcons.italic to "italic",
                    FormattingIcons.underline to "underline", FormattingIcons.strike to "strikeThrough",
                    FormattingIcons.bullets to "insertUnorderedList", FormattingIcons.numbers to "insertOrderedList",
                ).forEach { (icon, command) ->
                    IconButton(enabled = !saving, onClick = { actions.command(command) }) { Icon(icon, contentDescription = command) }
                }
                // The insert menu appears only when some options are allowed, listed in
                // EditorInsert order.
                if (insertOptions.isNotEmpty()) Box {
                    IconButton(enabled = !saving, onClick = { insertMenu = true }) { Icon(Icons.Filled.Add, contentDescription = "插入") }
                    DropdownMenu(expanded = insertMenu, onDismissRequest = { insertMenu = false }) {
                        // Visual inserts go straight to the surface without a capture; the others
                        // capture first and then call onInsert. If no option qualifies, the menu
                        // opens empty.
                        EditorInsert.entries.filter { it in insertOptions }.forEach { insert ->
                            val visual = EditorInsertPolicy.visualCommand(insert)
                            // Media inserts need the platform; they are offered only when it routes them.
                            if (visual != null || onInsert != null) DropdownMenuItem(
                                text = { Text(insertLabel(insert)) },
                                onClick = {
                                    insertMenu = false
                                    if (visual != null) actions.command(visual) else withLatest { latest -> onInsert?.invoke(insert, latest) }
                                },
                            )
                        }
                    }
                }
            }
            // The surface is disabled while saving or for read-only notes. Each change it reports
            // replaces the local HTML.
            editorContent(html, Modifier.fillMaxWidth().weight(1f), !saving && !readOnly, sensitive) { changed -> html = changed }
        } else {
            // The preview and the audio cards scroll together. An audio card change rewrites the
            // local HTML, which the back button then counts as an edit to keep as a draft.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                previewContent(html, Modifier.fillMaxWidth(), findExpanded) { findExpanded = it }
                audioCards(html) { changed -> html = changed }
            }
        }
    }
}

/**
 * The when is exhaustive, so a new insert kind needs a label here before the code compiles.
 */
private fun insertLabel(insert: EditorInsert): String = when (insert) {
    EditorInsert.IMAGE -> "图片"
    EditorInsert.CAMERA -> "拍照"
    EditorInsert.SCAN -> "扫描文档"
    EditorInsert.CHECKLIST -> "待办清单"
    EditorInsert.TABLE -> "表格"
    EditorInsert.HIGHLIGHT_BLOCK -> "高亮块"
    EditorInsert.CODE_BLOCK -> "代码块"
    EditorInsert.FILE -> "文件"
    EditorInsert.VIDEO -> "视频"
    EditorInsert.AUDIO -> "录音"
}

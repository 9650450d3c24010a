/*
 * Shows the notebooks of one space with a note count for each, and switches in place among list,
 * create, rename and delete views held in a single mode string. The same dialog shell serves every
 * view, and the body and action buttons branch on mode. Create and rename pass the typed name
 * through NotebookNames.validated before calling the caller's callbacks. Delete first refuses when
 * any note still points to the notebook. Argument and state exceptions are caught and shown as an
 * inline error, and the dialog closes only after the chosen step finishes without throwing.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norrovel.shared.RichNoteDocument

@Composable
fun NotebookManagerDialog(
    books: List<NotebookEntity>,
    notes: List<RichNoteDocument>,
    space: NotebookSpace,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
    onRename: (NotebookEntity, String) -> Unit,
    onDelete: (NotebookEntity) -> Unit
) {
    // The dialog opens on the list view, and this remembered state survives recomposition, so
    // inputs persist across view switches until a button clears them.
    var mode by remember { mutableStateOf("list") }
    // Set by the row buttons and read by rename and delete; opening create clears it to null.
    var selectedBook by remember { mutableStateOf<NotebookEntity?>(null) }
    var nameInput by remember { mutableStateOf("") }
    // Holds the message from the last failed save; typing clears it so the field's error state
    // goes away as soon as the name changes.
    var error by remember { mutableStateOf<String?>(null) }
    val spaceName = if (space == NotebookSpace.NAS) "NAS" else "本地"
    val title = when (mode) {
        "create" -> "新建${spaceName}记事本"
        "rename" -> "重命名记事本"
        "delete" -> "删除空记事本？"
        else -> "${spaceName}记事本"
    }
    // The boolean passed after onDismiss is true only in delete mode, together with the delete
    // icon.
    BrightDialog(title, if (mode == "delete") Icons.Outlined.DeleteOutline else Icons.Outlined.Folder, onDismiss, mode == "delete", body = {
        if (mode == "create" || mode == "rename") {
            OutlinedTextField(nameInput, { nameInput = it; error = null }, label = { Text("名称") }, isError = error != null, singleLine = true, modifier = Modifier.fillMaxWidth())
            Text("最多 100 个字符，不允许同名。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else if (mode == "delete") {
            Text(selectedBook?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(if (space == NotebookSpace.NAS) "删除群晖上的空记事本。有笔记、本地草稿或无法确认远端为空时，将停止删除。" else "仅删除空记事本。有笔记时请先处理笔记，再删除记事本。")
        } else if (mode == "list") {
            if (books.isEmpty()) Text("还没有记事本，创建一个整理笔记。")
            books.forEach { book ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(SharedAccess.label(book), fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 16.sp)
                        // Scans every note for each row, counting those whose parentId equals this
                        // book's id, so three such notes show 3.
                        val count = notes.count { it.parentId == book.id }
                        Text(if (space == NotebookSpace.NAS) "$count 条已同步笔记" else "$count 条笔记", style = MaterialTheme.typography.bodySmall)
                    }
                    // Every local notebook is editable; a NAS notebook is editable only when
                    // permission is null or "owner", and any other value disables both rename and
                    // delete.
                    val canEdit = space == NotebookSpace.LOCAL || book.permission == null || book.permission == "owner"
                    // Pre-fills the current name and keeps the selected book so that validation
                    // can be given its id as the third argument.
                    IconButton({ selectedBook = book; nameInput = book.name; error = null; mode = "rename" }, enabled = canEdit) { Icon(Icons.Outlined.Edit, "重命名 ${book.name}") }
                    IconButton({ selectedBook = book; error = null; mode = "delete" }, enabled = canEdit) { Icon(Icons.Outlined.DeleteOutline, "删除 ${book.name}") }
                }
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }, actions = {
        if (mode == "list") Button({ selectedBook = null; nameInput = ""; error = null; mode = "create" }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("新建") }
        else {
            // Returns to the list without calling any callback; nameInput keeps whatever was
            // typed.
            OutlinedButton({ mode = "list"; error = null }, Modifier.weight(1f).heightIn(min = 48.dp)) { Text("取消") }
            Button({
                try {
                    when (mode) {
                        "create" -> onCreate(NotebookNames.validated(nameInput, books))
                        "rename" -> selectedBook?.let { onRename(it, NotebookNames.validated(nameInput, books, it.id)) }
                        "delete" -> selectedBook?.let {
                            // Checks only the notes passed in, so a notebook with even one child
                            // note is blocked and the message lands in error instead of reaching
                            // onDelete.
                            if (notes.any { n -> n.parentId == it.id }) throw IllegalStateException("记事本中还有笔记，不能删除")
                            onDelete(it)
                        }
                    }
                    // Reached only when no exception was thrown; a failed validation keeps the
                    // dialog open in the same mode with the error shown.
                    onDismiss()
                } catch (e: IllegalArgumentException) { error = e.message } catch (e: IllegalStateException) { error = e.message }
            }, Modifier.weight(1f).heightIn(min = 48.dp), colors = if (mode == "delete") ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors()) { Text(if (mode == "delete") "删除" else "保存") }
        }
    })
}

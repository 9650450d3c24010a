/*
 * Offers a dialog of notebook rows plus an optional "no notebook" row. Tapping a row reports the
 * id, or null, through onChoose. The dialog never closes itself on a choice, so the caller must
 * hide it in onChoose. Cancel goes to onDismiss.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * Picks the notebook a note moves or is uploaded to. [current] is marked; with [allowNone] the
 * choice "no notebook" (null) is offered first.
 */
@Composable
fun NotebookChoiceDialog(
    title: String,
    books: List<NotebookEntity>,
    current: String?,
    allowNone: Boolean,
    onDismiss: () -> Unit,
    onChoose: (String?) -> Unit,
) {
    // The hint shows only when nothing at all can be picked. The none row comes first, then one
    // row per book in list order. If current is an id that is not in books, no row is marked.
    BrightDialog(title, Icons.Outlined.Folder, onDismiss, body = {
        if (books.isEmpty() && !allowNone) Text("没有可选的记事本，请先新建记事本。")
        if (allowNone) NotebookChoice("不放入记事本", current == null) { onChoose(null) }
        books.forEach { book -> NotebookChoice(SharedAccess.label(book), book.id == current) { onChoose(book.id) } }
    }, actions = {
        OutlinedButton(onDismiss, Modifier.fillMaxWidth()) { Text("取消") }
    })
}

/**
 * One tappable row. Its look depends only on whether it is the current choice.
 */
@Composable
private fun NotebookChoice(label: String, current: Boolean, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth()) {
        // weight(1f) lets the label take the row's width. For example, with current "b2" and books
        // b1 and b2, only b2's row gets the suffix and semibold type.
        Text(if (current) "$label（当前）" else label, Modifier.weight(1f), fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal)
    }
}

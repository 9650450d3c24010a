/*
 * Renders one space's note list as a Compose screen that the caller drives. Lists, selected
 * indices, the sort order and the sync flags come in as parameters, and every choice goes back out
 * through callbacks. The screen keeps only two pieces of local state: the id of the note whose
 * menu is open, and whether the sort menu is open. A column stacks the top bar, the chip rows and
 * the optional sync prompt above either an empty-state message or a lazy list of cards. Each card
 * is drawn through NoteItemContent and NoteCardContent, and all cards share one open-menu state,
 * so only the card whose id it holds shows its menu. ChipRow serves both the space and the filter
 * chips.
 */
package com.norrovel.shared

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The note list of one space: a top bar (title, search, notebooks, sync, sort, settings), the
 * space and filter chips, the sync result prompt, the note cards with their menus, and the add
 * button.
 *
 * Every composable lambda of this file without captures is one of NotesListLambdas,
 * so the compiler lifts none of its own.
 */
@Composable
fun NotesList(
    title: String,
    notes: List<LibraryNote>,
    nas: Boolean,
    busy: Boolean,
    dark: Boolean,
    filters: List<String>,
    filter: Int,
    onFilter: (Int) -> Unit,
    sort: NoteListSort,
    onSort: (NoteListSort) -> Unit,
    onOpen: (LibraryNote) -> Unit,
    onAction: (LibraryNote, String) -> Unit,
    onAdd: () -> Unit,
    onSettings: () -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
    spaces: List<String> = emptyList(),
    space: Int = 0,
    onSpace: (Int) -> Unit = {},
    onManageNotebooks: (() -> Unit)? = null,
    syncing: Boolean = false,
    onSync: (() -> Unit)? = null,
    syncMessage: String? = null,
    onDismissSyncMessage: () -> Unit = {},
    backHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit =
        NotesListLambdas.noBackHandler,
) {
    // Id of the note whose menu is open, or null.
    val menu = remember { mutableStateOf<String?>(null) }
    // Whether the sort dropdown is expanded. The sort button sets it, and dismissing the menu or
    // picking an option clears it. Like the menu id above, it is plain remembered state, so it is
    // lost when the screen leaves the composition.
    val sortMenu = remember { mutableStateOf(false) }
    // Back leaves a narrowed list for the whole list first.
    backHandler(filter != 0) { onFilter(0) }
    // The add button floats over the content, so the list below adds 88dp of bottom padding to let
    // its last card scroll above the button.
    Scaffold(
        modifier = modifier,
        floatingActionButton = {
            FloatingActionButton(
                onClick = onAdd,
                modifier = Modifier.semantics { contentDescription = "新建笔记" },
                content = NotesListLambdas.addNoteIcon,
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The title takes weight 1f, so a long title shrinks to one ellipsized line while the
            // buttons keep their size.
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Search is always offered; the notebook and sync buttons appear only when their
                // callbacks are non-null, so a caller hides them by passing null.
                LibraryToolbarButton(LibraryIcons.search, "搜索笔记", onSearch)
                if (onManageNotebooks != null) LibraryToolbarButton(LibraryIcons.folder, "管理记事本", onManageNotebooks)
                // While syncing, the button is disabled and its label changes, so this screen
                // cannot start a second sync.
                if (onSync != null) LibraryToolbarButton(LibraryIcons.sync, if (syncing) "正在同步" else "同步", onSync, enabled = !syncing)
                // The Box anchors the dropdown to the sort button.
                Box {
                    IconButton(onClick = { sortMenu.value = true }, content = NotesListLambdas.sortIcon)
                    DropdownMenu(expanded = sortMenu.value, onDismissRequest = { sortMenu.value = false }) {
                        // Options follow enum order, and the current sort is drawn in bold.
                        // Picking an option closes the menu first, then reports it, even when it
                        // equals the current sort.
                        NoteListSort.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(sortLabel(option), fontWeight = if (option == sort) FontWeight.Bold else FontWeight.Normal) },
                                onClick = { sortMenu.value = false; onSort(option) },
                            )
                        }
                    }
                }
                // Settings is always present; its icon comes from a shared lambda, like the other
                // fixed icons here.
                IconButton(onClick = onSettings, content = NotesListLambdas.settingsIcon)
            }
            // Space chips appear only when there are at least two spaces. Filter chips are always
            // drawn, so an empty filters list leaves an empty, padded row.
            if (spaces.size > 1) ChipRow(spaces, space, onSpace)
            ChipRow(filters, filter, onFilter)
            // The prompt shows for as long as syncMessage is non-null. The close icon and the text
            // button both call onDismissSyncMessage, and the prompt disappears only when the
            // caller clears the message.
            syncMessage?.let { message ->
                Surface(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Column(Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            IconButton(
                                onClick = onDismissSyncMessage, modifier = Modifier.size(32.dp),
                                content = NotesListLambdas.dismissSyncMessageIcon,
                            )
                        }
                        TextButton(
                            onClick = onDismissSyncMessage, modifier = Modifier.align(Alignment.End),
                            content = NotesListLambdas.dismissSyncMessageButtonLabel,
                        )
                    }
                }
            }
            // The empty text depends only on the filter: index 0 means the whole list, any other
            // index a narrowed one. Weight 1f lets the message fill the rest of the height.
            if (notes.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        if (filter == 0) "还没有笔记" else "这里还没有笔记",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Built from this composition's inputs and called once per index below, with the
                // lazy item scope as its first argument.
                val itemContent = NoteItemContent(notes, dark, busy, onOpen, nas, menu, onAction)
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys are note ids, so a card keeps its remembered state when a sort change
                    // reorders the list. LazyColumn rejects duplicate keys, so ids must be unique
                    // within notes.
                    items(
                        notes.size,
                        key = KeyOfIndexedItem({ _, note -> (note as LibraryNote).id }, notes),
                        contentType = ContentTypeOfIndexedItem(notes),
                    ) { itemContent(this, it) }
                }
            }
        }
    }
}

/** One card's body: icon, title, preview, status line, and the note menu behind the more button. */
@Composable
internal fun NoteCardContent(
    item: LibraryNote,
    nas: Boolean,
    accent: Color,
    menu: MutableState<String?>,
    onAction: (LibraryNote, String) -> Unit,
    busy: Boolean,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon tile takes the accent colour passed in by the caller.
        Surface(
            shape = RoundedCornerShape(10.dp), color = accent,
            content = NotesListLambdas.noteCardIcon,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank title is replaced by a placeholder, so a card always has a heading line.
            Text(
                item.title.ifBlank { "无标题笔记" }, style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The preview line is left out when blank, which makes cards without body text
            // shorter.
            if (item.preview.isNotBlank()) Text(
                item.preview, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (item.favorite) Icon(LibraryIcons.star, "已收藏", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                if (item.encrypted) Icon(LibraryIcons.lock, "已加密", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // Joins the policy's status label and meta with " · ", skipping nulls. A null
                // label with a meta line shows the meta alone; if both are null, an empty label is
                // still laid out.
                Text(
                    listOfNotNull(SharedNoteListPolicy.statusLabel(nas, item.syncState), item.meta).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box {
            // remember(item, menu) keeps the same click handler across recompositions until the
            // note or the shared menu state changes.
            IconButton(
                onClick = remember(item, menu) { OpenNoteMenu(item, menu) },
                content = NotesListLambdas.noteMenuIcon,
            )
            // The menu is expanded only while the shared state holds this card's id; the close
            // handler is remembered per state object.
            DropdownMenu(expanded = menu.value == item.id, onDismissRequest = remember(menu) { CloseNoteMenu(menu) }) {
                // LibraryMenu's second callback argument is ignored; only the verb reaches
                // onAction, paired with this card's note.
                LibraryMenu(item, { verb, _ -> onAction(item, verb) }, busy, nas, menu)
            }
        }
    }
}

/** A scrolling row of single-choice chips. */
@Composable
private fun ChipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The scroll comes before the padding, so the 16dp edge padding scrolls with the chips rather
    // than staying fixed.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection is by index equality, so a selected value outside the labels' range highlights
        // no chip.
        labels.forEachIndexed { index, label ->
            SelectionChip(index == selected, { onSelect(index) }) { Text(label) }
        }
    }
}

/**
 * The when has no else branch, so adding a sort order will not compile until it gets a label here.
 */
private fun sortLabel(sort: NoteListSort) = when (sort) {
    NoteListSort.UPDATED -> "按修改时间"
    NoteListSort.TITLE -> "按标题"
    NoteListSort.CREATED -> "按创建时间"
}

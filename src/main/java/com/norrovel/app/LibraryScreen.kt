/*
 * Builds the Library screen for one notebook space. It collects the view model's notes, notebooks,
 * favorites, busy flag and notice as state, and merges notes with their favorite flags into
 * documents. It then filters and sorts those documents through NoteListPolicy and turns each one
 * into a card with libraryNote for NotesList. A card's menu verb either calls the view model at
 * once, starts a share or email, or stores a verb and note id that picks one of the dialogs drawn
 * after the list. The notebook manager and the operation notice come last and use the same view
 * model and the nas flag taken from the space.
 */
package com.norrovel.app

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.norrovel.shared.LibraryNote
import com.norrovel.shared.NoteAccessPolicy
import com.norrovel.shared.NoteListSort
import com.norrovel.shared.NotesList
import com.norrovel.shared.RichNoteDocument

/**
 * The Library route: the notes of one space (the NAS account or the phone) by notebook or
 * favorites, sorted, each card with its menu, and the dialogs the menu's actions need.
 * [viewModel] must read the database of [space].
 */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    space: NotebookSpace,
    spaces: List<NotebookSpace>,
    onSpace: (NotebookSpace) -> Unit,
    onOpenNote: (String) -> Unit,
    onNewNote: (parentId: String?) -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    syncing: Boolean = false,
    onSync: (() -> Unit)? = null,
    syncMessage: String? = null,
    onDismissSyncMessage: () -> Unit = {},
) {
    val context = LocalContext.current
    // The nas flag sets the list title, the read-only rule for cards and the dialog wording, and
    // it is passed to the favorite, move, delete and notebook calls on the view model.
    val nas = space == NotebookSpace.NAS
    val notes by viewModel.notes.collectAsState()
    val allBooks by viewModel.notebooks.collectAsState()
    val favorites by viewModel.favorites.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val notice by viewModel.operationNotice.collectAsState()
    // Notebooks marked remoteMissing are dropped first, so they get no filter chip, are no move
    // target, give no info label and do not appear in the manager.
    val books = remember(allBooks) { allBooks.filter { !it.remoteMissing } }
    // A favorite row whose flag is false counts the same as having no row, so such a note is not a
    // favorite. This list is rebuilt only when notes or favorites change.
    val documents = remember(notes, favorites) {
        val favoriteIds = favorites.filter { it.favorite }.mapTo(HashSet()) { it.noteId }
        notes.map { libraryDocument(it, it.id in favoriteIds) }
    }
    // Filter 0 is every note, 1 the favorites, then one per notebook; a notebook that went away
    // leaves the whole list.
    var filter by rememberSaveable(space) { mutableIntStateOf(0) }
    // For example, with 3 notebooks the valid filters are 0 to 4. A saved 5 is then shown as 0,
    // but the stored value stays 5 until the user picks another filter.
    val selected = if (filter < books.size + 2) filter else 0
    // Filters 0 and 1 give the indexes -2 and -1, which getOrNull turns into a null parent. Filter
    // 3 gives the second notebook's id. This same parent goes to onNewNote, so a note added from a
    // notebook filter starts in that notebook.
    val parent = books.getOrNull(selected - 2)?.id
    // Unlike filter, sort is not keyed on space. Switching spaces therefore keeps the chosen order
    // while the filter goes back to 0.
    var sort by rememberSaveable { mutableStateOf(NoteListSort.UPDATED) }
    // The open dialog: the menu's verb and the note id.
    var dialog by remember { mutableStateOf<Pair<String, String>?>(null) }
    // This flag uses plain remember, like dialog, so an open manager closes after a configuration
    // change.
    var managing by remember { mutableStateOf(false) }
    // The search text is empty and favorites-only is true just for filter 1. Calling getValue
    // requires every id that select returns to be present in notes. Documents are built from
    // notes, which is what keeps that true.
    val shown = remember(documents, notes, books, selected, sort, nas) {
        val entities = notes.associateBy { it.id }
        val booksById = books.associateBy { it.id }
        NoteListPolicy.select(documents, "", selected == 1, parent, sort).map {
            libraryNote(it, entities.getValue(it.id), booksById[it.parentId], nas)
        }
    }
    // Space chips map to spaces by index, and indexOf falls back to 0 when the current space is
    // not in the list. NotesList decides when back is taken by passing enabled to the activity's
    // BackHandler.
    NotesList(
        title = if (nas) "NAS 笔记" else "本地笔记",
        notes = shown,
        nas = nas,
        busy = busy,
        dark = LocalDarkAppearance.current,
        filters = listOf("全部", "收藏") + books.map { SharedAccess.label(it) },
        filter = selected,
        onFilter = { filter = it },
        sort = sort,
        onSort = { sort = it },
        onOpen = { onOpenNote(it.id) },
        onAction = { note, verb ->
            when (verb) {
                "favorite" -> viewModel.favorite(note.id, !note.favorite, nas)
                "copy" -> viewModel.copyLocal(note.id)
                "upload" -> viewModel.upload(note.id)
                "share", "email" -> documents.firstOrNull { it.id == note.id }?.let { document ->
                    try {
                        // The document is found again by id, so a note that has already left the
                        // list is silently skipped.
                        if (verb == "share") NoteUtilityActions.share(context, document) else NoteUtilityActions.email(context, document)
                    } catch (error: Exception) {
                        // The failure goes into the view model's notice, so the OperationDialog at
                        // the end shows it. An IllegalArgumentException's own message is used when
                        // it has one; any other exception gets the no-app text for that verb.
                        viewModel.operationNotice.value = OperationNotice(
                            (error as? IllegalArgumentException)?.message ?: if (verb == "share") "没有可用于分享的应用" else "没有可用于发送邮件的应用",
                            successful = false,
                        )
                    }
                }
                // encrypt, uploadLocal, move, conflict, info and delete ask first.
                else -> dialog = verb to note.id
            }
        },
        onAdd = { onNewNote(parent) },
        onSettings = onSettings,
        onSearch = onSearch,
        spaces = spaces.map { if (it == NotebookSpace.NAS) "NAS" else "本机" },
        space = spaces.indexOf(space).coerceAtLeast(0),
        onSpace = { onSpace(spaces[it]) },
        onManageNotebooks = { managing = true },
        syncing = syncing,
        onSync = onSync,
        syncMessage = syncMessage,
        onDismissSyncMessage = onDismissSyncMessage,
        backHandler = { enabled, onBack -> BackHandler(enabled, onBack) },
    )
    // Only one verb dialog can be open at a time, because a new verb replaces the stored pair. A
    // note that has left documents draws no dialog.
    dialog?.let { (verb, id) ->
        val close = { dialog = null }
        val document = documents.firstOrNull { it.id == id }
        if (document != null) when (verb) {
            "encrypt" -> NoteEncryptionDialog(
                document, nas, busy, close,
                onEncryptLocal = { viewModel.encryptLocal(id, it) },
                onEncryptNas = { viewModel.encryptNas(id, it) },
            )
            "uploadLocal" -> {
                // The target notebooks come from NorroVelDatabase.get(context), not from the view
                // model's database. The flow is remembered for as long as this branch is composed
                // and starts as an empty list.
                val nasBooks by remember { NorroVelDatabase.get(context).metadata().notebooks() }.collectAsState(emptyList())
                NotebookChoiceDialog("上传到 NAS 记事本", nasBooks.filter { !it.remoteMissing }, null, false, close) { target ->
                    close()
                    // A null choice uploads nothing; the dialog closes either way.
                    if (target != null) viewModel.uploadLocalToNas(id, target)
                }
            }
            "move" -> NotebookChoiceDialog("移动到记事本", books, document.parentId, !nas, close) { target ->
                close()
                // Picking the notebook the note is already in skips the move call.
                if (target != document.parentId) viewModel.move(id, target, nas)
            }
            "conflict" -> ConflictDialog(id, viewModel.db, close) { choice, remote ->
                close()
                viewModel.resolve(id, choice, remote)
            }
            "info" -> NoteInfoDialog(document, books.firstOrNull { it.id == document.parentId }?.let { SharedAccess.label(it) }, nas, close)
            "delete" -> BrightDialog("删除笔记？", Icons.Outlined.DeleteOutline, close, destructive = true, body = {
                Text(document.title.ifBlank { "无标题笔记" }, style = MaterialTheme.typography.titleMedium)
                Text(if (nas) "将同时删除 NAS 上的这条笔记。" else "将从本机删除这条笔记。")
            }, actions = {
                OutlinedButton(close, Modifier.weight(1f)) { Text("取消") }
                Button(
                    { close(); viewModel.delete(id, nas) }, Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text("删除") }
            })
        }
    }
    if (managing) NotebookManagerDialog(
        books, documents, space, { managing = false },
        onCreate = { viewModel.createNotebook(it, nas) },
        onRename = { book, name -> viewModel.renameNotebook(book, name, nas) },
        onDelete = { viewModel.deleteNotebook(it, nas) },
    )
    // Shows the current notice, including the share and email failures set above, with busy passed
    // along.
    OperationDialog(notice, busy, viewModel::dismissNotice)
}

/** One card: read-only follows the note's and its notebook's NAS permission. */
private fun libraryNote(document: RichNoteDocument, note: NoteEntity, book: NotebookEntity?, nas: Boolean): LibraryNote {
    // Encryption is detected on the stored note html, and an encrypted note gets an empty preview,
    // so none of its body text appears on the card.
    val encrypted = EncryptedNoteBody.isEncrypted(note.html)
    // A note with no notebook, or one whose notebook is hidden as remoteMissing, passes a null
    // permission for the notebook.
    val readOnly = NoteAccessPolicy.readOnly(
        remote = nas,
        syncState = note.syncState,
        noteReadOnly = SharedAccess.readOnly(note.permission),
        notebookReadOnly = SharedAccess.readOnly(book?.permission),
    )
    // The preview is the document html cut to 80 by NoteText.preview. The meta line gets a null
    // first argument, so only the modified time feeds it. canDelete is always the opposite of
    // readOnly.
    return LibraryNote(
        id = document.id,
        title = document.title,
        preview = if (encrypted) "" else NoteText.preview(document.html, 80),
        meta = noteTimestampMetadata(null, document.modified),
        favorite = document.favorite,
        encrypted = encrypted,
        readOnly = readOnly,
        syncState = note.syncState,
        canDelete = !readOnly,
    )
}

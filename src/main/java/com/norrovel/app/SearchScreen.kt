/*
 * Holds the search query, streams candidate notes from the database for the trimmed query and
 * filters them again in memory. The filter uses the title and the plain body text. It draws the
 * results in a keyed list that opens a note by id. Back, from either the arrow or the system, goes
 * to onBack.
 */
package com.norrovel.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norrovel.shared.requestSearchFocus
import kotlinx.coroutines.flow.flowOf

/**
 * The Search route: notes of [db] whose title or body text holds the query. The database narrows
 * by the stored HTML; the plain text decides, so markup and ciphertext never match.
 */
@Composable
fun SearchScreen(db: NorroVelDatabase, onOpenNote: (String) -> Unit, onBack: () -> Unit) {
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Trimming makes a whitespace-only query count as empty, and " plan " searches for "plan".
    val needle = query.trim()
    // Keyed on db and needle, so each new needle starts a new query flow. An empty needle yields
    // an empty list without querying the database.
    val found by remember(db, needle) {
        if (needle.isEmpty()) flowOf(emptyList()) else db.notes().searchNotes(needle)
    }.collectAsState(emptyList())
    // Case is ignored. An encrypted body can match only through its title. A returned row whose
    // markup, but not its text, holds the needle is dropped: title "Plan" with html "<b>x</b>" and
    // needle "b" has plain text "x", so it is removed.
    val results = remember(found, needle) {
        found.filter {
            it.title.contains(needle, true) ||
                (!EncryptedNoteBody.isEncrypted(it.html) && NoteText.plainText(it.html).contains(needle, true))
        }
    }
    // Remembered so the same requester stays attached to the text field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the screen enters composition, not on each
    // keystroke.
    LaunchedEffect(Unit) { requestSearchFocus(focus) }
    // System back goes to the same onBack as the arrow button.
    BackHandler(onBack = onBack)
    Scaffold { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(end = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                // weight(1f) gives the field the row's remaining width after the arrow.
                // focusRequester ties it to the requester used above.
                OutlinedTextField(
                    query, { query = it }, Modifier.weight(1f).focusRequester(focus),
                    placeholder = { Text("搜索标题或正文") },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                )
            }
            // The empty message needs a non-empty needle, so an empty query shows a blank list
            // rather than "not found".
            if (needle.isNotEmpty() && results.isEmpty()) {
                Text("没有找到笔记", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys are note ids, so ids must be unique within results. Compose rejects
                // duplicate keys in a lazy list. Encrypted bodies show a fixed label instead of a
                // preview.
                items(results, key = { it.id }) { note ->
                    ListItem(
                        headlineContent = { Text(note.title.ifBlank { "无标题笔记" }, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = {
                            Text(
                                if (EncryptedNoteBody.isEncrypted(note.html)) "加密笔记" else NoteText.preview(note.html, 80),
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        },
                        modifier = Modifier.clickable { onOpenNote(note.id) },
                    )
                }
            }
        }
    }
}

/*
 * Renders one note from a lazy list as a bordered, rounded surface card. Its invoke is called with
 * a row index: it picks an accent color by that index, hands the note and the shared menu state to
 * NoteCardContent for the body, and routes clicks through an OpenNoteAction.
 */
package com.norrovel.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 笔记列表中的单张卡片，强调色按索引在三种颜色间轮换（深色模式取主题容器色）。
 */
internal class NoteItemContent(
    private val items: List<LibraryNote>,
    private val dark: Boolean,
    private val busy: Boolean,
    private val onOpen: (LibraryNote) -> Unit,
    private val nas: Boolean,
    private val menu: MutableState<String?>,
    private val onAction: (LibraryNote, String) -> Unit,
) {
    /**
     * An index outside items makes items[i] throw.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Index 4 gives 4 % 3 = 1, so the fifth card takes the second color in either palette.
        val cardAccent = if (dark) listOf(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.secondaryContainer,
            MaterialTheme.colorScheme.tertiaryContainer,
        )[i % 3] else listOf(Color(0xFFFFF1C9), Color(0xFFEAF0E5), Color(0xFFF1EAF5))[i % 3]
        // The click action is remembered by busy, onOpen and item, so it is rebuilt only when one
        // of them changes.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            onClick = remember(busy, onOpen, item) { OpenNoteAction(busy, onOpen, item) },
        ) {
            // The body gets the same busy flag as the click action, plus the menu state held by
            // the caller, which every row drawn by this instance shares.
            NoteCardContent(item, nas, cardAccent, menu, onAction, busy)
        }
    }
}

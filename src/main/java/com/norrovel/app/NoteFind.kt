/*
 * Shows a note's rich HTML preview inside a shared search bar. It merges matches in a title shown
 * outside the page with the matches the WebView's find engine reports, and puts the title matches
 * first in both the total and the current position. A lifecycle observer clears the search when
 * the screen stops and raises a generation counter used as the bar's reset key. Disposal also
 * clears the search.
 */
package com.norrovel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norrovel.shared.SharedSearchablePreview

@Composable
fun SearchableNotePreview(
    html: String, modifier: Modifier = Modifier,
    title: String? = null, titleInDocument: Boolean = false, expandToContent: Boolean = false,
    expanded: Boolean = false, onExpandedChange: (Boolean) -> Unit = {},
    onOpenNote: (String) -> Unit = {},
    onOpenAttachment: (String) -> Unit = {}
) {
    val state = remember { NoteFindState() }
    val clearGeneration = remember { mutableIntStateOf(0) }

    val query = state.query
    // Title matches are counted here only when the title is shown outside the page; with
    // titleInDocument the WebView finds them itself.
    val titleMatches = remember(query, title, titleInDocument) {
        if (titleInDocument || title.isNullOrEmpty() || query.isEmpty()) 0 else title.countOccurrences(query)
    }
    val total = state.count + titleMatches
    // Example: 2 title matches and body position 3 give 5. With no body position yet, any title
    // match makes the position 1.
    val active = when { total == 0 -> 0; state.current > 0 -> titleMatches + state.current; titleMatches > 0 -> 1; else -> 0 }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, state) {
        // Raising clearGeneration changes resetKey, so the shared bar can drop its own state as
        // well.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) { state.clear(); clearGeneration.intValue++ } }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); state.clear() }
    }

    SharedSearchablePreview(
        query = query,
        count = total,
        current = active,
        searching = state.searching,
        onQuery = state::update,
        onNext = state::next,
        onClear = state::clear,
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier,
        title = title,
        resetKey = clearGeneration.intValue,
        navigationEnabled = state.count > 0,
        expandToContent = expandToContent,
        backHandler = { _, _ -> },
        content = { contentModifier -> RichHtmlPreview(html, contentModifier, state, if (titleInDocument) title else null, onOpenNote, onOpenAttachment, expandToContent) },
    )
}

/**
 * Counts case-insensitive, non-overlapping matches, so "aa" in "aaa" gives 1. An empty query
 * advances one character per step, so the loop still ends.
 */
private fun String.countOccurrences(query: String): Int {
    var count = 0; var start = 0
    while (start < length) {
        val next = indexOf(query, start, ignoreCase = true); if (next < 0) break
        count++; start = next + query.length.coerceAtLeast(1)
    }
    return count
}

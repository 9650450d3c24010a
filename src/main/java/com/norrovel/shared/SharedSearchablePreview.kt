/*
 * Shows a collapsible find bar above caller-supplied content. The caller holds the query, match
 * count, current position and searching flag, and passes them in. Edits, previous and next
 * presses, and requests to close go back out through the callbacks, so the caller must change
 * expanded itself to open or close the bar. A LaunchedEffect keyed on expanded focuses the field
 * and shows the keyboard on open, and calls onClear and hides the keyboard on close. The close
 * button, the back handler and the resetKey effect all close the bar through the private
 * closeSearch helper.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
fun SharedSearchablePreview(
    query: String,
    count: Int,
    current: Int,
    searching: Boolean,
    onQuery: (String) -> Unit,
    onNext: (forward: Boolean) -> Unit,
    onClear: () -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    resetKey: Int = 0,
    navigationEnabled: Boolean = count > 0,
    expandToContent: Boolean = false,
    backHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
    content: @Composable (Modifier) -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember keeps one FocusRequester across recompositions, so the expanded effect always
    // targets the field it is attached to below.
    val focusRequester = remember { FocusRequester() }
    // Back navigation closes the search bar while it is open.
    backHandler(expanded) { closeSearch(onClear, onExpandedChange, keyboardController) }
    // This effect also runs on first composition, so a bar that starts collapsed still calls
    // onClear and hides the keyboard once.
    LaunchedEffect(expanded) {
        if (expanded) { focusRequester.requestFocus(); keyboardController?.show() }
        else { onClear(); keyboardController?.hide() }
    }
    LaunchedEffect(resetKey) {
        // The default of 0 closes nothing; the bar closes only when resetKey changes to a positive
        // value while open, e.g. 0 to 1, and recomposing with 1 again does not rerun the effect.
        if (resetKey > 0 && expanded) {
            closeSearch(onClear, onExpandedChange, keyboardController)
        }
    }
    Column(modifier = modifier) {
        if (expanded) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQuery,
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    label = { Text(if (title == null) "查找正文" else "查找笔记") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "查找") },
                    singleLine = true,
                )
                IconButton(onClick = { closeSearch(onClear, onExpandedChange, keyboardController) }) {
                    Icon(Icons.Default.Close, contentDescription = "关闭查找")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Order matters: an empty query shows the prompt even while a search runs, and the
                // position appears only after a finished search with matches, e.g. current 2 and
                // count 5 give "2 / 5".
                val status = when {
                    query.isEmpty() -> "输入关键词"
                    searching -> "正在查找…"
                    count == 0 -> "没有匹配内容"
                    else -> "$current / $count"
                }
                Text(
                    status,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both arrows hide the keyboard before navigating and stay disabled while
                // searching; by default they also need at least one match.
                IconButton(
                    onClick = { keyboardController?.hide(); onNext(false) },
                    enabled = navigationEnabled && !searching,
                ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上一处") }
                IconButton(
                    onClick = { keyboardController?.hide(); onNext(true) },
                    enabled = navigationEnabled && !searching,
                ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下一处") }
            }
        }
        // Inside the Column, weight(1f) gives content the height left under the bar, while
        // expandToContent drops the weight so content keeps its own height.
        content(if (expandToContent) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().weight(1f))
    }
}

private fun closeSearch(
    onClear: () -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    keyboardController: SoftwareKeyboardController?,
) {
    // Clears first, then asks the caller to collapse; once the caller applies false, the expanded
    // effect calls onClear a second time.
    onClear()
    onExpandedChange(false)
    keyboardController?.hide()
}

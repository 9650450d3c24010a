package com.norrovel.shared

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** An icon button of the note list's top bar; the description labels it for screen readers. */
@Composable
internal fun LibraryToolbarButton(icon: ImageVector, description: String, onClick: () -> Unit, enabled: Boolean = true) {
    // A disabled button ignores taps but keeps its description, so a screen reader still names it.
    IconButton(onClick = onClick, enabled = enabled) { Icon(icon, contentDescription = description) }
}

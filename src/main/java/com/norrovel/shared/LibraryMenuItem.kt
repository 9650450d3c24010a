/*
 * Builds one dropdown menu entry from an icon, label and action. Two flags adjust it: danger sets
 * the colour of both text and icon, and compact sets type size and padding.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One entry of the note menu; danger draws it in the error colour, compact in smaller type. */
@Composable
internal fun LibraryMenuItem(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    danger: Boolean = false,
    compact: Boolean = false,
    action: () -> Unit,
) {
    // One colour for label and icon. With danger true both use the theme's error colour, otherwise
    // onSurface.
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // A disabled entry uses the library's disabled colours, so danger red does not show then.
    // compact uses 14sp type with only 12dp horizontal padding; otherwise 16sp with the default
    // content padding. The icon has no description because the label names the action.
    DropdownMenuItem(
        text = { Text(label, fontSize = if (compact) 14.sp else 16.sp) },
        onClick = action,
        enabled = enabled,
        leadingIcon = { Icon(icon, contentDescription = null) },
        colors = MenuDefaults.itemColors(textColor = color, leadingIconColor = color),
        contentPadding = if (compact) PaddingValues(horizontal = 12.dp) else MenuDefaults.DropdownMenuItemContentPadding,
    )
}

/*
 * Gathers the Material outlined icons used by the note list and its menu under the names of the
 * actions they mark. Each field is a fixed ImageVector set when the object first loads.
 */
package com.norrovel.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SyncProblem
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons of the note list and its note menu. */
object LibraryIcons {
    /**
     * The unfilled StarOutline. No filled star is held here.
     */
    val star: ImageVector = Icons.Outlined.StarOutline
    val lock: ImageVector = Icons.Outlined.Lock
    val copy: ImageVector = Icons.Outlined.ContentCopy
    val upload: ImageVector = Icons.Outlined.CloudUpload
    val share: ImageVector = Icons.Outlined.Share
    val email: ImageVector = Icons.Outlined.Email
    /**
     * The same Folder glyph that NotebookChoiceDialog passes to its dialog directly.
     */
    val folder: ImageVector = Icons.Outlined.Folder
    /**
     * SyncProblem for conflicts versus plain Sync below, so the two states draw different glyphs.
     */
    val conflict: ImageVector = Icons.Outlined.SyncProblem
    /**
     * The same Info glyph that NoteInfoDialog uses directly.
     */
    val info: ImageVector = Icons.Outlined.Info
    /**
     * DeleteOutline is the outlined bin. It is paired with danger styling in LibraryMenuItem when
     * a caller sets it.
     */
    val delete: ImageVector = Icons.Outlined.DeleteOutline
    val add: ImageVector = Icons.Outlined.Add
    val settings: ImageVector = Icons.Outlined.Settings
    val description: ImageVector = Icons.Outlined.Description
    val moreVert: ImageVector = Icons.Outlined.MoreVert
    val search: ImageVector = Icons.Outlined.Search
    val sync: ImageVector = Icons.Outlined.Sync
}

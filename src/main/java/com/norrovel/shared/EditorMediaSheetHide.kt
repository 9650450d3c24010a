/*
 * Closes a media sheet before running its dismiss callback and then reporting the selected insert
 * kind.
 */
package com.norrovel.shared

import androidx.compose.material3.SheetState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private suspend fun hideEditorMediaSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onInsert: (EditorInsert) -> Unit,
    insert: EditorInsert,
) {
    // Waits for the hide animation, so onDismiss and then onInsert run only once it completes.
    sheetState.hide()
    onDismiss()
    onInsert(insert)
}

/*
 * Hides an insert sheet, then dismisses it and passes on the chosen insert kind.
 */
package com.norrovel.shared

import androidx.compose.material3.SheetState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
private suspend fun hideEditorInsertSheet(
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onInsert: (EditorInsert) -> Unit,
    insert: EditorInsert,
) {
    // hide() suspends until the sheet's hide animation ends, so both callbacks run after it
    // closes.
    sheetState.hide()
    onDismiss()
    onInsert(insert)
}

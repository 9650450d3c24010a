/*
 * Maps each insert kind to a visual-editor command name, or to null when the kind has no such
 * command.
 */
package com.norrovel.shared

object EditorInsertPolicy {
    fun visualCommand(insert: EditorInsert): String? = when (insert) {
        EditorInsert.CHECKLIST -> "checklist"
        EditorInsert.TABLE -> "insertTable"
        EditorInsert.HIGHLIGHT_BLOCK -> "insertHighlightBlock"
        EditorInsert.CODE_BLOCK -> "insertCodeBlock"
        // These six kinds all yield null; because the when is exhaustive, adding an enum value
        // without a branch fails to compile.
        EditorInsert.IMAGE,
        EditorInsert.CAMERA,
        EditorInsert.SCAN,
        EditorInsert.FILE,
        EditorInsert.VIDEO,
        EditorInsert.AUDIO,
        -> null
    }
}

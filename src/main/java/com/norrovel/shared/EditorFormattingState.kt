package com.norrovel.shared

/**
 * The formatting state at the current selection. Every field has a
 * default; [foreground] and [fontSize] may be null.
 */
data class EditorFormattingState(
    val block: String = "p",
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val highlight: Boolean = false,
    val bulletList: Boolean = false,
    val numberedList: Boolean = false,
    val checklist: Boolean = false,
    val alignment: String = "left",
    val foreground: String? = null,
    val fontSize: Int? = null,
    val fontFamily: String = "sans-serif",
)

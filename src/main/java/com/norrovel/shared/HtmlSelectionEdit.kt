/*
 * Applies an editor command to a character range of an HTML string. It wraps that range with
 * HtmlCommand's markup and returns the new HTML with a selection over the same text, now inside
 * the opening tags. Only commands whose markup is a fixed prefix before the text are supported.
 */
package com.norrovel.shared

object HtmlSelectionEdit {
    fun apply(html: String, start: Int, end: Int, command: EditorCommand): HtmlSelectionResult {
        // Swaps reversed bounds and clamps them to the string. With start 8, end 3 and a length of
        // 5, the range becomes 3 to 5.
        val safeStart = minOf(start, end).coerceIn(0, html.length)
        val safeEnd = maxOf(start, end).coerceIn(safeStart, html.length)
        val selected = html.substring(safeStart, safeEnd)
        val transformed = HtmlCommand.apply(command, selected)
        // Length of the opening markup, so the new selection covers only the wrapped text
        val openingLength = when (command) {
            // Each length must equal the prefix that HtmlCommand.apply writes before selected, or
            // the returned range will be offset.
            EditorCommand.BOLD -> "<strong>".length
            EditorCommand.ITALIC -> "<em>".length
            EditorCommand.UNDERLINE -> "<u>".length
            EditorCommand.STRIKE -> "<s>".length
            EditorCommand.BULLET_LIST -> "<ul><li>".length
            EditorCommand.NUMBERED_LIST -> "<ol><li>".length
            // Includes the trailing space after the input tag.
            EditorCommand.CHECKLIST -> "<label><input type=\"checkbox\"> ".length
            else -> throw IllegalArgumentException("Unsupported selection command")
        }
        // For BOLD on "ab" with range 0 to 2, the result is "<strong>ab</strong>" with start 8 and
        // end 10.
        return HtmlSelectionResult(
            html = html.replaceRange(safeStart, safeEnd, transformed),
            start = safeStart + openingLength,
            end = safeStart + openingLength + selected.length,
        )
    }
}

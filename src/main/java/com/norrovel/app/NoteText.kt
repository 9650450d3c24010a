/*
 * Turns note HTML into plain text and builds previews capped at a length.
 */
package com.norrovel.app

import com.norrovel.shared.NotePlainText

object NoteText {
    fun plainText(html: String): String = NotePlainText.fromHtml(html)

    /**
     * With max 120, a 150-char text gives its first 120 chars, trailing spaces trimmed, plus an
     * ellipsis.
     */
    fun preview(html: String, max: Int = 120): String {
        val text = plainText(html)
        return if (text.length <= max) text else text.take(max).trimEnd() + "…"
    }
}

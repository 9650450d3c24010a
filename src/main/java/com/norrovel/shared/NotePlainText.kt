package com.norrovel.shared

/** Plain text of note HTML, for search and previews. */
object NotePlainText {
    /**
     * An unterminated comment, script or style runs to the end of the input, so its text never
     * reaches the result.
     */
    private val hidden = Regex("<!--[\\s\\S]*?(?:-->|$)|<(script|style)\\b[^>]*>[\\s\\S]*?(?:</\\1\\s*>|$)", RegexOption.IGNORE_CASE)
    private val blocks = Regex("</?(?:br|p|div|li|ul|ol|h[1-6]|tr|td|th|table|blockquote|pre|hr)\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val tags = Regex("<[^>]*>")
    /**
     * Numeric entities longer than 7 decimal or 6 hex digits do not match and stay as written.
     */
    private val entities = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z]+);")
    /**
     * Lookup is by lowercased name, so "&AMP;" decodes as "&".
     */
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "colon" to ":", "tab" to "\t", "newline" to "\n",
    )

    /** Tags are dropped (block tags leave a space), entities decoded and whitespace collapsed. */
    fun fromHtml(html: String): String =
        decode(tags.replace(blocks.replace(hidden.replace(html, ""), " "), ""))
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Decodes numeric entities and the common named ones; unknown entities are kept as written. */
    internal fun decode(text: String): String = entities.replace(text) { match ->
        val name = match.groupValues[1]
        when {
            // The hex branch must come first because both forms start with "#"; "&#x41;" gives
            // "A".
            name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)?.let(::codePoint)
            name.startsWith("#") -> name.substring(1).toIntOrNull()?.let(::codePoint)
            else -> named[name.lowercase()]
        } ?: match.value
    }

    /**
     * Zero, surrogate halves and values above 0x10FFFF give null, which keeps the entity text
     * unchanged.
     */
    private fun codePoint(value: Int): String? =
        if (value in 1..0x10FFFF && value !in 0xD800..0xDFFF) String(Character.toChars(value)) else null
}

/*
 * Sanitizing is one left-to-right scan. Text is copied as it is, and each tag is dropped, skipped
 * with its content, or rebuilt. keeps filters each attribute and skipElement jumps past removed
 * elements. document wraps the result in a themed page with a Content-Security-Policy.
 */
package com.norrovel.shared

/**
 * Note HTML made safe for display: the same rules as the editor page's clean(), applied without a
 * browser, except that clean() keeps a PDF attachment's embed (embed[pdf_ref]) for the note's saved
 * text.
 */
object SafeHtml {
    /** Elements dropped together with their content. */
    private val removed = setOf("script", "iframe", "object", "embed", "link", "base", "meta", "form", "style", "svg", "math")
    /**
     * These removed elements have no content, so only their tag is dropped rather than searching
     * for a closing tag.
     */
    private val voids = setOf("embed", "link", "base", "meta")
    /**
     * Inside these, a nested opening tag of the same name is text, so skipElement does not count
     * it toward depth.
     */
    private val rawText = setOf("script", "style")
    private val urlAttributes = setOf("href", "src", "xlink:href", "action", "formaction")
    private val unsafeScheme = Regex("^(?:javascript|vbscript|file|content|data):", RegexOption.IGNORE_CASE)
    private val inlineImage = Regex("^data:image/(?:png|jpeg|gif|webp);base64,", RegexOption.IGNORE_CASE)
    /**
     * Groups are 1 the closing slash, 2 the name, 3 the attribute run (a lone '/' not before '>'
     * is allowed) and 4 a self-closing slash. Possessive quantifiers stop backtracking on
     * malformed input.
     */
    private val tag = Regex("<(/?)([A-Za-z][^\\s/>]*+)((?:\\s*+[^\\s\"'>/=]++(?:\\s*+=\\s*+(?:\"[^\"]*+\"|'[^']*+'|[^\\s\"'>]*+))?|\\s*+/(?!>))*+)\\s*+(/?)>")
    private val attribute = Regex("([^\\s\"'>/=]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]*))?")

    /**
     * For example, <IMG SRC='x.png' onerror=f()> becomes <img src="x.png">. The name and SRC are
     * lowercased, the quotes are redone and onerror is dropped.
     */
    fun sanitize(html: String): String {
        val out = StringBuilder()
        var index = 0
        while (index < html.length) {
            val open = html.indexOf('<', index)
            if (open < 0) { out.append(html, index, html.length); break }
            out.append(html, index, open)
            when {
                html.startsWith("<!--", open) -> {
                    // Comments are dropped.
                    val end = html.indexOf("-->", open + 4)
                    // An unterminated comment drops the rest of the input.
                    index = if (end < 0) html.length else end + 3
                }
                // Doctypes, other <! declarations and <? processing instructions are dropped up to
                // the next '>'.
                html.startsWith("<!", open) || html.startsWith("<?", open) -> {
                    val end = html.indexOf('>', open)
                    index = if (end < 0) html.length else end + 1
                }
                else -> {
                    val match = tag.matchAt(html, open)
                    // A '<' that starts no well-formed tag is escaped, and the scan resumes right
                    // after it.
                    if (match == null) {
                        out.append("&lt;")
                        index = open + 1
                        continue
                    }
                    val closing = match.groupValues[1].isNotEmpty()
                    val name = match.groupValues[2].lowercase()
                    index = match.range.last + 1
                    if (name in removed) {
                        // Closing, void or self-closed tags of removed elements vanish alone. An
                        // opening tag also skips its content.
                        if (!closing && name !in voids && match.groupValues[4].isEmpty()) index = skipElement(html, name, index)
                    } else if (closing) {
                        out.append("</").append(name).append('>')
                    } else {
                        out.append('<').append(name)
                        attribute.findAll(match.groupValues[3]).forEach { attr ->
                            val attrName = attr.groupValues[1].lowercase()
                            val raw = attr.groups[2]?.value
                            // Surrounding quotes are stripped. A valueless attribute stays null
                            // and is written back bare.
                            val value = raw?.let { if (it.startsWith("\"") || it.startsWith("'")) it.substring(1, it.length - 1) else it }
                            if (keeps(name, attrName, value)) {
                                out.append(' ').append(attrName)
                                // Values are always re-quoted with double quotes, and any inner
                                // double quote is escaped.
                                if (value != null) out.append("=\"").append(value.replace("\"", "&quot;")).append('"')
                            }
                        }
                        out.append(match.groupValues[4]).append('>')
                    }
                }
            }
        }
        return out.toString()
    }

    private fun keeps(tagName: String, name: String, value: String?): Boolean {
        // Event handlers, srcdoc, nonce, contenteditable, autoplay and data-bn- attributes are
        // always dropped.
        if (name.startsWith("on") || name == "srcdoc" || name == "nonce" || name == "contenteditable" || name == "autoplay" || name.startsWith("data-bn-")) return false
        if (name !in urlAttributes || value == null) return true
        val decoded = NotePlainText.decode(value)
        // Removing every character at or below space means tabs or newlines inside a scheme cannot
        // hide it.
        val compact = decoded.filter { it > ' ' }
        // data: URLs pass only as an img src with a base64 PNG, JPEG, GIF or WebP prefix.
        return !unsafeScheme.containsMatchIn(compact) || (name == "src" && tagName == "img" && inlineImage.containsMatchIn(decoded))
    }

    /** Index after the element's closing tag, counting nested elements of the same name. */
    private fun skipElement(html: String, name: String, from: Int): Int {
        val bounds = Regex("<(/?)$name\\b[^>]*>", RegexOption.IGNORE_CASE)
        var depth = 1
        var match = bounds.find(html, from)
        while (match != null) {
            // For example, after the first <svg> in <svg><svg></svg></svg>x, depth goes 2, 1, 0,
            // and the index of x is returned.
            if (match.groupValues[1].isNotEmpty()) depth-- else if (name !in rawText && !match.value.endsWith("/>")) depth++
            if (depth == 0) return match.range.last + 1
            match = bounds.find(html, match.range.last + 1)
        }
        // With no matching close, everything after the opening tag is dropped.
        return html.length
    }

    /**
     * A full page for a WebView without scripts: only inline styles and data: images load. A
     * non-null [title] is shown as a heading above the body.
     */
    fun document(html: String, dark: Boolean, title: String? = null): String {
        val text = if (dark) "#eee5d5" else "#302e25"
        val background = if (dark) "#1b1a17" else "#f7f4ee"
        val border = if (dark) "#686155" else "#aaa"
        val quote = if (dark) "#393321" else "#fff6c9"
        val code = if (dark) "#262522" else "#eceae5"
        val link = if (dark) "#ffcf5c" else "#805500"
        // The title is escaped, not sanitized, so it always renders as plain text.
        val heading = title?.let {
            "<h1>" + it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</h1>"
        }.orEmpty()
        // default-src 'none' also blocks scripts, fonts, media and connections. trimStart drops
        // the raw string's leading newline so the doctype comes first.
        return """
<!doctype html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; style-src 'unsafe-inline'; img-src data:; form-action 'none'; base-uri 'none';">
<style>body{font-family:sans-serif;line-height:1.52;margin:0;padding:4px 8px;color:$text;background:$background;overflow-wrap:anywhere}p{margin:.48em 0}h1,h2,h3,h4{line-height:1.3;margin:.7em 0 .35em}ul,ol,blockquote{margin:.5em 0;padding-left:1.5em}a{color:$link}img{max-width:100%;height:auto}table{width:100%;border-collapse:collapse}td{border:1px solid $border;padding:8px;min-width:52px}.bn-highlight{margin:.6em 0;padding:10px 12px;border-left:4px solid #e6b800;background:$quote;border-radius:4px}pre{white-space:pre-wrap;overflow-wrap:anywhere;padding:10px 12px;border-radius:4px;background:$code;font-family:monospace}</style></head>
<body>$heading${sanitize(html)}</body></html>
""".trimStart()
    }
}

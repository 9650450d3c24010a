/*
 * Pulls a note's body text out of JSON, unwrapping an optional nested note object first.
 */
package com.norrovel.app

import org.json.JSONObject

object NoteBodyParser {
    fun unwrap(data: JSONObject): JSONObject = data.optJSONObject("note") ?: data

    fun body(note: JSONObject): String {
        val variants = listOf("content", "html", "body").mapNotNull { name ->
            when (val value = note.opt(name)) {
                is String -> value
                is JSONObject -> listOf("html", "content", "body")
                    .mapNotNull { value.opt(it) as? String }
                    .let { values -> values.firstOrNull { it.isNotBlank() } ?: values.firstOrNull() }
                else -> null
            }
        }
        // Fields content, html and body are tried in order, and nested objects are checked as
        // html, content, body. The first non-blank value wins; otherwise the first value found,
        // even if blank, is used; otherwise the method throws.
        return variants.firstOrNull { it.isNotBlank() } ?: variants.firstOrNull()
            ?: throw NoteBodyFormatException()
    }
}

/*
 * Holds the edited HTML and a range in it, with start inclusive and end exclusive.
 */
package com.norrovel.shared

data class HtmlSelectionResult(
    val html: String,
    val start: Int,
    val end: Int,
)

/*
 * Immutable title and HTML pair, compared by value.
 */
package com.norrovel.shared

data class EditSnapshot(val title: String, val html: String)

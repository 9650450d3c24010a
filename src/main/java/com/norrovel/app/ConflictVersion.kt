/*
 * One side of a conflict, with an optional modification time.
 */
package com.norrovel.app

data class ConflictVersion(
    val title: String,
    val html: String,
    val modified: Long?
)

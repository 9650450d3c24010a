/*
 * Holds note totals for each library section and for conflicts.
 */
package com.norrovel.app

data class LibraryCount(
    val all: Int,
    val favorites: Int,
    val checklists: Int,
    val trash: Int,
    val conflicts: Int,
)

/*
 * Plain notebook record. NotebookNames excludes entries flagged remoteMissing.
 */
package com.norrovel.app

data class NotebookEntity(
    val id: String,
    val name: String,
    val permission: String? = null,
    val owner: String? = null,
    val remoteMissing: Boolean = false,
)

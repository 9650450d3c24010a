/*
 * Holds one note as plain values; only id, parentId, title, html and modified have no default and
 * must be given.
 */
package com.norrovel.app

data class RemoteNote(
    val id: String,
    val parentId: String?,
    val title: String,
    val html: String,
    val modified: Long?,
    val version: String? = null,
    val recycled: Boolean = false,
    val permission: String? = null,
    val owner: String? = null,
    val readError: Int? = null,
    val created: Long? = null,
    val encrypted: Boolean? = null
)

/*
 * Holds one note's stored record, pairing its content with remote and local sync metadata.
 */
package com.norrovel.app

/**
 * The last four fields default to null.
 */
data class NoteEntity(
    val id: String,
    val parentId: String?,
    val title: String,
    val html: String,
    val remoteModified: Long?,
    val localModified: Long,
    val syncState: String,
    val remoteVersion: String? = null,
    val permission: String? = null,
    val owner: String? = null,
    val createdAt: Long? = null
)

/*
 * Room row for one attachment of a note; the local path and remote reference may each be null, and
 * state is plain text.
 */
package com.norrovel.app

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey val id: String,
    val noteId: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val localRelativePath: String?,
    val remoteRef: String?,
    val state: String
)

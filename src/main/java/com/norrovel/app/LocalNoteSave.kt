/*
 * Computes the NoteEntity to store after an edit or after attachments are removed, choosing its
 * sync state from the stored row, the expected remote base and an optional remote copy; neither
 * method writes to the database.
 */
package com.norrovel.app

import com.norrovel.shared.EditorAttachmentMarkup

/** Builds note entities for local saves. */
internal object LocalNoteSave {
    fun prepare(
        existing: NoteEntity?,
        id: String,
        parentId: String?,
        title: String,
        html: String,
        remoteModified: Long?,
        now: Long,
        baseVersion: String? = null,
        baseModified: Long? = null,
    ): NoteEntity? {
        // Null means title and html are unchanged, so the caller can skip the write; a note with
        // no stored row is always built.
        if (existing != null && existing.title == title && existing.html == html) return null
        // Conflict is kept, or raised, when the caller's base no longer matches the stored remote
        // values, e.g. base "v3" against stored "v4". A base given for a note with no row counts
        // too.
        val keepsConflict = existing?.syncState == "conflict" ||
            (baseVersion != null && existing?.remoteVersion != baseVersion) ||
            (baseModified != null && existing?.remoteModified != baseModified)
        return NoteEntity(
            id = id,
            parentId = existing?.parentId ?: parentId,
            title = title,
            html = html,
            remoteModified = existing?.remoteModified ?: remoteModified,
            localModified = now,
            syncState = when {
                keepsConflict -> "conflict"
                // These states stay as they are; any other state becomes pendingUpload.
                existing?.syncState in setOf(
                    "creating", "uploadUnknown", "verifyUpload", "remoteUnavailable", "remoteRemoved",
                ) -> existing!!.syncState
                else -> "pendingUpload"
            },
            remoteVersion = existing?.remoteVersion,
            permission = existing?.permission,
            owner = existing?.owner,
            createdAt = if (existing == null) now else existing.createdAt,
        )
    }

    /** Removes references to the given attachments and recomputes the sync state. */
    fun afterAttachmentDeletion(
        note: NoteEntity,
        ids: List<String>,
        now: Long,
        remote: RemoteNote? = null,
    ): NoteEntity {
        val html = EditorAttachmentMarkup.removeReferences(note.html, ids)
        val locallyChanged = html != note.html
        // Null without a remote; true only when the remote title and html equal the cleaned note.
        val verified = remote?.let { it.title == note.title && it.html == html }
        return note.copy(
            html = html,
            localModified = if (locallyChanged) now else note.localModified,
            syncState = when {
                verified == true -> "clean"
                remote != null -> "pendingUpload"
                // Without a remote, only a clean note whose html lost references needs upload.
                locallyChanged && note.syncState == "clean" -> "pendingUpload"
                else -> note.syncState
            },
            remoteVersion = remote?.version ?: note.remoteVersion,
            remoteModified = remote?.modified ?: note.remoteModified,
        )
    }
}

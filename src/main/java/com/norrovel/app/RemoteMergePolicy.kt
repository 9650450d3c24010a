/*
 * Builds the stored note from an optional local copy and a remote read. A failed read keeps the
 * local content and only refreshes permission and owner. Otherwise mergeContent decides the body
 * and state, and merge then overlays permission, owner and creation time.
 */
package com.norrovel.app

import com.norrovel.shared.SharedNoteListPolicy

internal object RemoteMergePolicy {
    fun merge(local: NoteEntity?, remote: RemoteNote, now: Long): NoteEntity {
        // On a read error, a clean or already-failed note becomes remoteReadFailed, while any
        // other local syncState is kept unchanged.
        if (remote.readError != null) {
            val preserved = local?.copy(
                syncState = if (local.syncState in setOf("clean", "remoteReadFailed")) {
                    "remoteReadFailed"
                } else {
                    local.syncState
                }
            )
            // Without a local copy, a placeholder note is stored with empty HTML, and its
            // permission is unknown when the remote gives none.
            return preserved?.copy(
                permission = remote.permission ?: preserved.permission,
                owner = remote.owner ?: preserved.owner
            ) ?: NoteEntity(
                remote.id, remote.parentId, remote.title, "", null, now,
                "remoteReadFailed", permission = remote.permission ?: "unknown", owner = remote.owner
            )
        }
        val merged = mergeContent(local, remote, now)
        return merged.copy(
            permission = remote.permission ?: local?.permission,
            owner = remote.owner ?: local?.owner,
            createdAt = remote.created.let { created ->
                if (created != null) SharedNoteListPolicy.timestamp(created) else local?.createdAt
            }
        )
    }

    private fun mergeContent(local: NoteEntity?, remote: RemoteNote, now: Long): NoteEntity {
        // Revoked or recycled notes keep their row but lose their HTML and become remoteRemoved,
        // and a revoked note also gets a fixed title in place of the remote one.
        if (remote.permission == "revoked" || remote.recycled) {
            return (local ?: NoteEntity(remote.id, remote.parentId, remote.title, "", remote.modified, now, "clean"))
                .copy(
                    title = if (remote.permission == "revoked") "访问权限已撤销" else remote.title,
                    html = "", remoteModified = remote.modified,
                    syncState = "remoteRemoved", remoteVersion = remote.version
                )
        }
        if (local == null) return NoteEntity(
            remote.id, remote.parentId, remote.title, remote.html,
            remote.modified, now, "clean", remote.version
        )
        // Remote content overwrites the local copy, and the state becomes clean whatever the local
        // syncState was.
        return local.copy(
            parentId = remote.parentId, title = remote.title, html = remote.html,
            remoteModified = remote.modified, localModified = now, syncState = "clean",
            remoteVersion = remote.version
        )
    }
}

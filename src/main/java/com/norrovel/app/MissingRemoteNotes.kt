/*
 * Rereads cached notes that the NAS listing no longer contains and turns each into a RemoteNote
 * that the sync can apply. A successful read returns the NAS detail, with cached permission and
 * owner filling any gaps. Codes 1049, 1054, 1020, 1023 and 1033 become a synthesized note with an
 * empty body, using RemoteSyncPolicy to decide between recycled and unreadable. Any other failure
 * aborts the whole reconcile.
 */
package com.norrovel.app

import com.norrovel.shared.RemoteSyncPolicy

internal object MissingRemoteNotes {
    fun reconcile(
        cached: List<NoteEntity>,
        listed: List<RemoteNote>,
        read: (String) -> RemoteNote,
    ): List<RemoteNote> {
        val remote = listed.map { it.id }.toSet()
        check(remote.size == listed.size) { "NAS 笔记列表包含重复项，请重新同步" }
        return cached.filter {
            // Only notes that were synced at least once qualify: device drafts, nas-draft ids and
            // notes already removed, still being created or with an unknown upload are skipped.
            it.id !in remote &&
                !NotebookSpaces.isDeviceDraft(it) &&
                !it.id.startsWith("nas-draft-") &&
                it.syncState !in setOf("remoteRemoved", "creating", "uploadUnknown") &&
                (it.remoteVersion != null || it.remoteModified != null || it.syncState == "clean")
        }.map { note ->
            val detail = runCatching { read(note.id) }.getOrElse { error ->
                if ((error as? DsmApiException)?.safeCode !in setOf(1049, 1054, 1020, 1023, 1033)) throw error
                // isRemovedRead gets listed=false because the note is absent from the list. For
                // example, 1033 that isRemovedRead does not count as removed gives recycled=false
                // and readError=1033, while 1049 always gives recycled=true.
                val removed = RemoteSyncPolicy.isRemovedRead((error as DsmApiException).safeCode ?: -1, false)
                RemoteNote(note.id, note.parentId, note.title, "", note.remoteModified, note.remoteVersion,
                    recycled = removed || error.safeCode != 1033,
                    readError = if (error.safeCode == 1033 && !removed) 1033 else null,
                    permission = if (error.safeCode in setOf(1020, 1023)) "revoked" else note.permission,
                    owner = note.owner)
            }
            // The check also covers the synthesized note, which reuses note.id; a mismatched
            // detail throws and the cached record stays as it is.
            check(detail.id == note.id) { "NAS 返回不同笔记，本机记录已保留" }
            // Null permission or owner from the NAS falls back to the cached values.
            detail.copy(permission = detail.permission ?: note.permission, owner = detail.owner ?: note.owner)
        }
    }
}

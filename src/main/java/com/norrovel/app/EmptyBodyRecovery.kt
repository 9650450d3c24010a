/*
 * Detects a local note with no remote version and a blank body whose remote copy has text.
 */
package com.norrovel.app

import java.util.UUID

object EmptyBodyRecovery {
    fun needed(local: NoteEntity?, remote: RemoteNote) =
        local != null && local.remoteVersion == null &&
            local.syncState in setOf("pendingUpload", "conflict") && local.html.isBlank() && remote.html.isNotBlank()

    /**
     * Makes a separate pendingUpload copy with a fresh random id, no parent and no remote time.
     */
    fun backup(local: NoteEntity, now: Long) = local.copy(
        id = "local-recovery-${UUID.randomUUID()}",
        parentId = null,
        title = "${local.title}（恢复前的本地备份）",
        remoteModified = null,
        localModified = now,
        syncState = "pendingUpload",
    )
}

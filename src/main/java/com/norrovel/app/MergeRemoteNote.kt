package com.norrovel.app

internal suspend fun SyncCenterViewModel.mergeRemoteNote(local: NoteEntity?, remote: RemoteNote) {
    // A phone-side change not yet uploaded is kept; a NAS change made meanwhile makes it a conflict.
    if (local != null && local.syncState in setOf("pendingUpload", "conflict") && remote.readError == null && !remote.recycled) {
        // Equal versions leave the row untouched, with no write.
        if (local.remoteVersion != remote.version) db.notes().upsert(local.copy(syncState = "conflict"))
        return
    }
    // The current time is passed in so the merge policy itself reads no clock.
    db.notes().upsert(RemoteMergePolicy.merge(local, remote, System.currentTimeMillis()))
}

package com.norrovel.app

internal suspend fun SyncCenterViewModel.mergeRemoteNote(local: NoteEntity?, remote: RemoteNote) {
    // The current time is passed in so the merge policy itself reads no clock.
    db.notes().upsert(RemoteMergePolicy.merge(local, remote, System.currentTimeMillis()))
}

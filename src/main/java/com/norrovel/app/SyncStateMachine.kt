/*
 * Computes a note's next sync state for a local edit or a remote refresh. CONFLICT never changes
 * under either event, and a pending upload or delete becomes CONFLICT only when the remote copy
 * changed.
 */
package com.norrovel.app

/**
 * Pure transition rules for one note's local synchronization state.  The
 * methods only compute the next state.
 */
internal object SyncStateMachine {
    /**
     * Only CLEAN changes here, moving to PENDING_UPLOAD; every other state is returned as it is.
     */
    fun localEdit(current: NoteSyncState): NoteSyncState = when (current) {
        NoteSyncState.CLEAN -> NoteSyncState.PENDING_UPLOAD
        NoteSyncState.PENDING_UPLOAD -> NoteSyncState.PENDING_UPLOAD
        NoteSyncState.PENDING_DELETE -> NoteSyncState.PENDING_DELETE
        NoteSyncState.CONFLICT -> NoteSyncState.CONFLICT
    }

    /**
     * For example, PENDING_UPLOAD with remoteChanged true gives CONFLICT, while CLEAN gives CLEAN
     * either way.
     */
    fun remoteRefresh(current: NoteSyncState, remoteChanged: Boolean): NoteSyncState =
        when {
            current == NoteSyncState.CONFLICT ->
                NoteSyncState.CONFLICT
            current == NoteSyncState.PENDING_DELETE && remoteChanged ->
                NoteSyncState.CONFLICT
            current == NoteSyncState.PENDING_DELETE ->
                NoteSyncState.PENDING_DELETE
            remoteChanged && current == NoteSyncState.PENDING_UPLOAD ->
                NoteSyncState.CONFLICT
            current == NoteSyncState.PENDING_UPLOAD ->
                NoteSyncState.PENDING_UPLOAD
            else -> NoteSyncState.CLEAN
        }
}

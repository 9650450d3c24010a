/*
 * Rules for reusing a stored listing cursor: they decide when the cursor is still valid, widen the
 * request by an overlap, and derive the next cursor from returned summaries.
 */
package com.norrovel.app

/** Cursor rules for incremental note listing. */
object IncrementalNotes {
    const val OVERLAP_SECONDS = 2L
    const val FULL_REFRESH_MILLIS = 24L * 60L * 60L * 1000L

    /**
     * Keeps the stored cursor only when it is positive and lastFull lies in 1..now and is under 24
     * hours old; lastFull = now - 1000 keeps it.
     */
    fun eligibleCursor(
        stored: Long,
        lastFull: Long,
        now: Long,
    ): Long? = stored.takeIf { it > 0 && lastFull in 1..now && now - lastFull < FULL_REFRESH_MILLIS }

    /**
     * Steps back by the overlap, clamped at zero, so cursor 1 gives 0.
     */
    fun requestSince(cursor: Long): Long = (cursor - OVERLAP_SECONDS).coerceAtLeast(0L)

    /**
     * An empty list passes; a single undated summary fails.
     */
    fun validWindow(
        summaries: List<RemoteNote>,
        since: Long,
    ): Boolean =
        summaries.all { note ->
            note.modified != null && note.modified >= since
        }

    /**
     * Uses the largest of previous and all dated modified values; null when none is positive.
     */
    fun advanceCursor(
        previous: Long?,
        summaries: List<RemoteNote>,
        complete: Boolean,
    ): Long? {
        // A complete listing with any undated entry cannot advance the cursor safely.
        if (complete && summaries.any { it.modified == null }) return null
        return (listOfNotNull(previous) + summaries.mapNotNull { it.modified }).maxOrNull()
            ?.takeIf { it > 0L }
    }

    /**
     * Calls read once per summary, keeping order.
     */
    fun resolve(
        summaries: List<RemoteNote>,
        cached: Map<String, NoteEntity>,
        read: (RemoteNote) -> RemoteNote,
    ): List<RemoteNote> =
        summaries.map { summary ->
            read(summary)
        }
}

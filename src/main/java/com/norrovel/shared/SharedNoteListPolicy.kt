/*
 * Derives a note's status label and display timestamp, and filters and sorts note lists. select
 * keeps notes matching the favorites flag, the parent and a case-insensitive query on title or
 * searchable text. It then orders them by the chosen key, with id as the final tiebreaker.
 */
package com.norrovel.shared

/** Platform-neutral reading and sorting policy for note lists. */
object SharedNoteListPolicy {
    /**
     * Order matters: removed, conflicting and unreadable states win even for local-only notes,
     * while upload states are checked only for NAS notes.
     */
    fun statusLabel(nas: Boolean, syncState: String) = when {
        syncState == "remoteUnavailable" -> "NAS 原文已移除 · 本地修改保留"
        syncState == "conflict" -> "存在冲突"
        syncState == "remoteReadFailed" -> "NAS 暂不可读 · 缓存保留"
        !nas -> "仅本地"
        syncState in setOf("creating", "uploadUnknown", "verifyUpload") -> "上传结果待核对"
        syncState == "encryptedPending" -> "加密草稿待上传"
        syncState == "pendingUpload" -> "本地修改未上传"
        else -> "NAS"
    }

    /** Uses the remote timestamp only when the note is clean, otherwise the local one. */
    fun modified(remote: Long?, local: Long, clean: Boolean): Long =
        timestamp(if (clean && remote != null) remote else local)

    /** Positive values below 10^10 are taken as seconds and converted to milliseconds. */
    fun timestamp(value: Long) = if (value in 1..9_999_999_999L) value * 1_000 else value

    /**
     * By default only title sorting is ascending, and the other keys list the largest values
     * first.
     */
    fun select(
        notes: List<NoteListEntry>,
        query: String,
        favorites: Boolean,
        parent: String?,
        sort: NoteListSort,
        ascending: Boolean = sort == NoteListSort.TITLE,
    ): List<NoteListEntry> {
        // A blank query trims to empty and matches every note.
        val needle = query.trim()
        val filtered = notes.filter {
            (!favorites || it.favorite) &&
                (parent == null || it.parentId == parent) &&
                (needle.isEmpty() || it.title.contains(needle, true) || it.searchableText.contains(needle, true))
        }
        var comparator = when (sort) {
            NoteListSort.UPDATED -> compareBy<NoteListEntry> { it.modified }
            NoteListSort.TITLE -> compareBy<NoteListEntry> { it.title.lowercase() }
            NoteListSort.CREATED -> compareBy<NoteListEntry> { it.created ?: 0L }
        }
        if (!ascending) comparator = comparator.reversed()
        // The null check is added after reversal, so notes without a creation time sort last in
        // both directions because false orders before true.
        if (sort == NoteListSort.CREATED) {
            comparator = compareBy<NoteListEntry> { it.created == null }.then(comparator)
        }
        return filtered.sortedWith(comparator.thenBy { it.id })
    }
}

/*
 * Validates notebook names and decides whether a notebook still holds notes that block its
 * removal. Names are trimmed, limited to 100 characters with no control characters, and checked
 * case-insensitively against existing (id, name) pairs.
 */
package com.norrovel.shared

object NotebookPolicy {
    fun validateName(value: String, existing: Collection<Pair<String, String>>, exceptId: String? = null): String {
        val name = value.trim()
        require(name.isNotEmpty()) { "请输入记事本名称" }
        require(name.length <= 100 && name.none { it.isISOControl() }) { "名称请使用 1–100 个字符，不包含换行或控制字符" }
        // The entry whose id equals exceptId is skipped, so a notebook can be re-validated against
        // its own name; "Work" versus an existing "work" fails.
        require(existing.none { it.first != exceptId && it.second.equals(name, ignoreCase = true) }) { "已存在同名记事本" }
        return name
    }

    fun validateNameAgainstNames(value: String, existingNames: Collection<String>): String =
        validateName(value, existingNames.mapIndexed { index, name -> index.toString() to name })

    /** Whether any note belongs to [bookId]; with [remote], notes marked "remoteRemoved" are ignored. */
    fun hasBlockingNotes(noteStates: Collection<Pair<String?, String>>, bookId: String, remote: Boolean): Boolean =
        hasBlockingNotesForNotebook(noteStates.map { it.first.orEmpty() }, noteStates.map { it.second }, bookId, remote)

    fun hasBlockingNotesForNotebook(parentIds: Collection<String>, states: Collection<String>, bookId: String, remote: Boolean): Boolean {
        require(parentIds.size == states.size) { "笔记本状态数据不完整" }
        // Lists are matched by position, so parentIds[i] and states[i] describe the same note.
        return parentIds.zip(states).any { (parent, state) ->
            parent == bookId && (!remote || state != "remoteRemoved")
        }
    }
}

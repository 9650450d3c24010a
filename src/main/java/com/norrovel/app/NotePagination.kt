/*
 * Reads pages from offset zero, advancing by each page's note count, and throws instead of
 * returning a partial list when offsets mismatch or ids repeat.
 */
package com.norrovel.app

/** 聚合远端分页，校验偏移连续且笔记不重复。 */
object NotePagination {
    fun collect(maxPages: Int, read: (Int) -> NotePage): List<RemoteNote> {
        require(maxPages > 0)
        val notes = mutableListOf<RemoteNote>()
        val identifiers = mutableSetOf<String>()
        var offset = 0
        repeat(maxPages) {
            val page = read(offset)
            // An empty page that still reports more would never advance the offset.
            check(page.offset == offset && (page.notes.isNotEmpty() || !page.hasMore)) { "NAS 分页返回不完整，请重试同步" }
            checkDistinct(page.notes, identifiers, "NAS 分页重复或发生变化，请重新同步")
            notes += page.notes
            if (!page.hasMore) return notes
            offset += page.notes.size
        }
        error("笔记列表超过单次同步上限，未合并不完整结果")
    }

    private fun checkDistinct(notes: List<RemoteNote>, seen: MutableSet<String>, message: String) {
        notes.forEach { check(seen.add(it.id)) { message } }
    }
}

package com.norrovel.app

/**
 * 逐条读取非回收站笔记的详情；详情中缺失的字段回退到列表摘要里的值。
 * 笔记不可读（已删除、权限被收回等）时保留摘要并标记状态，其他错误照常抛出。
 */
fun loadNoteDetails(
    summaries: List<RemoteNote>,
    read: (String) -> RemoteNote,
): List<RemoteNote> = summaries.map { summary ->
    if (summary.recycled) summary
    else {
        val detail = try { read(summary.id) } catch (e: DsmApiException) {
            // Only these codes fall back to the summary: 1033 is stored as readError and leaves the
            // note unrecycled, the others mark it recycled, 1020 and 1023 set permission to
            // "revoked", and any other code is rethrown.
            if (e.safeCode !in setOf(1049, 1054, 1020, 1023, 1033)) throw e
            summary.copy(
                recycled = e.safeCode != 1033,
                permission = if (e.safeCode in setOf(1020, 1023)) "revoked" else summary.permission,
                readError = e.safeCode.takeIf { it == 1033 },
            )
        }
        // A detail whose id differs from the requested summary aborts the whole list rather than
        // being merged.
        require(detail.id == summary.id) { "Mismatched note detail" }
        detail.copy(
            parentId = detail.parentId ?: summary.parentId,
            modified = detail.modified ?: summary.modified,
            permission = detail.permission ?: summary.permission,
            owner = detail.owner ?: summary.owner,
            created = detail.created ?: summary.created,
        )
    }
}

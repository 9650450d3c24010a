/*
 * Finds notebooks that the cache still holds but the NAS list no longer returns, and rereads each
 * one to tell a missed listing from a real removal.
 */
package com.norrovel.app

internal object MissingRemoteCollections {
    fun books(
        cached: List<NotebookEntity>,
        listed: List<RemoteNotebook>,
        read: (String) -> RemoteNotebook,
    ): List<NotebookEntity> {
        val remote = listed.map { it.id }.toSet()
        // Duplicate ids in the listing throw IllegalStateException, so nothing is reconciled from
        // an inconsistent list.
        check(remote.size == listed.size) { "记事本列表重复" }
        // 新创建的本地记事本存在于缓存，但 NAS 尚未返回它。
        return cached.filter {
            !it.remoteMissing && !it.id.startsWith("local-book-") && it.id !in remote
        }.map { book ->
            runCatching {
                val detail = read(book.id)
                check(detail.id == book.id) { "NAS 返回不同记事本" }
                NotebookEntity(detail.id, detail.name, detail.permission, detail.owner)
            }.getOrElse { error ->
                if ((error as? DsmApiException)?.safeCode !in setOf(1048, 1020, 1023)) throw error
                book.copy(
                    permission = if ((error as DsmApiException).safeCode in setOf(1020, 1023)) "revoked" else book.permission,
                    remoteMissing = true,
                )
            }
        }
    }
}

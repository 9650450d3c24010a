/*
 * Saves a note's favorite flag while holding the shared NAS mutex, either as a local preference or
 * by updating the live NAS favorites and merging them into the database.
 */
package com.norrovel.app

import kotlinx.coroutines.sync.withLock

suspend fun saveFavorite(
    remote: Boolean,
    viewModel: LibraryViewModel,
    id: String,
    value: Boolean,
) {
    NasOperations.mutex.withLock {
        if (!remote) {
            viewModel.db.metadata().savePreference(NotePreference(id, value))
        } else {
            // Identity check: the view model must still hold the current account's database
            // instance.
            check(viewModel.db === NorroVelDatabase.get(viewModel.getApplication())) {
                "账号已变化，请重新打开笔记列表"
            }
            val note = viewModel.db.notes().get(id) ?: error("笔记不存在")
            check(note.remoteVersion != null) { "请先将笔记上传到 NAS，再收藏" }
            val live = NasFavorites.live().set(id, value)
            NasFavorites.merge(viewModel.db, live)
        }
    }
}

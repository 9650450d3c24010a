/*
 * Creates, renames and deletes notebooks in local storage and, when remote is set, on the NAS as
 * well. Every operation runs under the shared NasOperations mutex. A "pending" flag in per-scope
 * preferences marks a remote create whose result has not yet been stored locally.
 */
package com.norrovel.app

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock
import java.util.UUID

internal class NotebookManagement(private val context: Context, private val db: NorroVelDatabase, private val remote: Boolean) {
    private fun pending() = context.getSharedPreferences("notebook-create-${NorroVelDatabase.scope(context)}", Context.MODE_PRIVATE)

    suspend fun create(value: String): Unit = NasOperations.mutex.withLock {
        val pending = pending()
        if (remote) {
            val client = checkNotNull(LiveConnection.client) { "请先登录 NAS" }
            val repository = NoteStationReadRepository(client, checkNotNull(LiveConnection.apis), checkNotNull(LiveConnection.session))
            repository.notebooks().forEach { db.metadata().saveNotebook(NotebookEntity(it.id, it.name, it.permission, it.owner)) }
            // Notebooks were just re-listed from the server into local metadata, so any earlier
            // unconfirmed create is now reflected and its flag can be cleared.
            check(pending.edit().remove("pending").commit()) { "无法更新记事本核对状态，请重试" }
        }
        val entity = NotebookNames.validated(value, db.metadata().allNotebooks()).let { name ->
            if (!remote) NotebookEntity("local-book-${UUID.randomUUID()}", name)
            else {
                // The flag stays set if the remote create's outcome could not be confirmed locally.
                check(!pending.getBoolean("pending", false)) { "上次新建结果待核对，请先同步记事本后再操作" }
                // The flag is committed before the remote call, so a failure between the call and
                // the local save leaves it set.
                check(pending.edit().putBoolean("pending", true).commit()) { "无法记录操作状态，未创建记事本" }
                NotebookRemote.live().create(name).also {
                    db.metadata().saveNotebook(it)
                    pending.edit().remove("pending").commit()
                }
            }
        }
        db.metadata().saveNotebook(entity)
    }

    suspend fun rename(book: NotebookEntity, value: String): Unit = NasOperations.mutex.withLock {
        val name = NotebookNames.validated(value, db.metadata().allNotebooks(), book.id)
        // The whole entity must match the stored row, so a stale copy that differs in any field is
        // rejected.
        check(db.metadata().notebook(book.id) == book) { "记事本已变化，请重新打开" }
        if (name != book.name) db.metadata().saveNotebook(if (remote) NotebookRemote.live().rename(book, name) else book.copy(name = name))
    }

    suspend fun delete(book: NotebookEntity): Unit = NasOperations.mutex.withLock {
        check(db.metadata().notebook(book.id) == book) { "记事本已变化，请重新打开" }
        check(!NotebookDeletePolicy.hasBlockingNotes(db.notes().all(), book.id, remote)) { "记事本中仍有笔记或本地草稿，请先处理后再删除" }
        if (remote) NotebookRemote.live().deleteEmpty(book)
        db.withTransaction {
            // Notes are checked again inside the transaction, after the remote delete, so notes
            // added in the meantime keep the local record.
            check(!NotebookDeletePolicy.hasBlockingNotes(db.notes().all(), book.id, remote)) { "记事本中新增了笔记，未删除本地记录，请同步核对" }
            db.metadata().deleteNotebook(book.id)
        }
    }
}

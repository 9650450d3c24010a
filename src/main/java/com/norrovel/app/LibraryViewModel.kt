/*
 * Exposes the note library to the UI and runs each user change through one guarded path. Note,
 * notebook and favorite lists are Room queries turned into StateFlows that stay active while
 * collected. Each mutating method hands a suspend block to operation, which refuses to start while
 * busy is true, runs the block on the IO dispatcher and then publishes a success or translated
 * failure notice. Copy and upload paths write under NasOperations.mutex and move data between the
 * local database and the account's NAS database.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.norrovel.shared.AttachmentPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LibraryViewModel(
    app: Application,
    internal val db: NorroVelDatabase = NorroVelDatabase.get(app),
) : AndroidViewModel(app) {
    /**
     * WhileSubscribed(5_000) keeps the query running for 5 seconds after the last collector
     * leaves, so a quick re-subscribe reuses it; collectors see an empty list until the first
     * emission.
     */
    val notes: StateFlow<List<NoteEntity>> = db.notes().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val notebooks: StateFlow<List<NotebookEntity>> = db.metadata().notebooks()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val favorites: StateFlow<List<NotePreference>> = db.metadata().favorites()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no notice is shown; operation clears it on start and dismissNotice clears it on
     * demand.
     */
    val operationNotice = MutableStateFlow<OperationNotice?>(null)
    val busy = MutableStateFlow(false)

    fun favorite(id: String, value: Boolean, remote: Boolean = false) = operation(
        if (remote) "NAS 收藏已更新" else "本机收藏已更新",
    ) { saveFavorite(remote, this, id, value) }
    fun dismissNotice() { operationNotice.value = null }

    /**
     * The busy check and set happen on the caller's thread before launch, so a second call during
     * a running one returns silently with no notice. Cancellation is rethrown rather than
     * reported, and finally resets busy in every outcome.
     */
    private fun operation(success: String, block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        operationNotice.value = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                operationNotice.value = OperationNotice(success, successful = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                operationNotice.value = OperationNotice(error.failureMessage(), successful = false)
            } finally {
                busy.value = false
            }
        }
    }

    /**
     * The texts of check and require failures in this class reach the user through the
     * IllegalStateException and IllegalArgumentException branch. DsmApiException codes 106, 107
     * and 119 all map to the login-expired text, and a null safeCode is shown as 0.
     */
    private fun Exception.failureMessage(): String = when (this) {
        is DsmApiException -> when (safeCode) {
            106, 107, 119 -> "NAS 登录已过期，请到设置中重新登录；本机内容和待上传附件已保留"
            1049 -> "NAS 原笔记已在群晖回收站中（1049），本地内容已保留，不能继续上传"
            1054 -> "NAS 原笔记已不存在（1054），本地内容已保留，不能继续上传"
            1045 -> "NAS 加密状态错误（1045），本地内容已保留；请先刷新笔记后重试"
            else -> "操作未完成：NAS 错误码 ${safeCode ?: 0}，请同步核对后重试"
        }
        is IllegalStateException, is IllegalArgumentException -> message ?: "操作未完成"
        else -> "操作未完成：${connectionFailureMessage(this)}；本地内容已保留，请同步核对结果"
    }

    fun createNotebook(name: String, remote: Boolean) = operation("记事本已创建") {
        NotebookManagement(getApplication(), db, remote).create(name)
    }
    fun renameNotebook(book: NotebookEntity, name: String, remote: Boolean) = operation("记事本已重命名") {
        NotebookManagement(getApplication(), db, remote).rename(book, name)
    }
    fun deleteNotebook(book: NotebookEntity, remote: Boolean) = operation("空记事本已删除") {
        NotebookManagement(getApplication(), db, remote).delete(book)
    }
    /**
     * The id is recorded only after the repository delete returns without throwing; commit writes
     * synchronously, which runs on the IO dispatcher here.
     */
    fun delete(id: String, remote: Boolean) = operation("已删除") {
        NoteMutationRepository(getApplication(), db).delete(id, remote)
        // Remember locally deleted ids.
        if (!remote) {
            val preferences = getApplication<Application>().getSharedPreferences("deleted-local-notes", Context.MODE_PRIVATE)
            preferences.edit().putBoolean(id, true).commit()
        }
    }
    fun resolve(id: String, choice: ConflictChoice, expected: RemoteNote) = operation("冲突已处理") {
        NoteMutationRepository(getApplication(), db).resolve(id, choice, expected)
    }
    fun move(id: String, target: String?, remote: Boolean) = operation("笔记已移动") {
        NoteMutationRepository(getApplication(), db).move(id, target, remote)
    }
    fun encryptNas(id: String, password: String) = operation("当前 NAS 笔记已加密") {
        encryptNasNote(password, id, this@LibraryViewModel)
    }
    fun encryptLocal(id: String, password: String) = operation("当前本地笔记已加密") {
        encryptLocalNote(password, id, this@LibraryViewModel)
    }

    /**
     * The copy is always written to NorroVelDatabase.local, whatever db this view model holds;
     * each kept attachment gets a fresh UUID, and links in the html are rewritten by attachment
     * id.
     */
    fun copyLocal(id: String) = operation("已复制到本地，原笔记保留") {
        val app = getApplication<Application>()
        NasOperations.mutex.withLock {
            val note = checkNotNull(db.notes().get(id)) { "笔记不存在，请刷新后重试" }; val attachments = db.attachments().forNote(id)
            // A referenced attachment with no local file aborts the whole copy before anything is
            // written. Unreferenced ones that are encrypted or missing are just left out of plan.
            attachments.forEach { check(!AttachmentPolicy.referencesLocalAttachment(note.html, it.id) || AttachmentFiles.localFile(app, it.localRelativePath) != null) { "请先下载正文引用的附件，再复制到本地" } }
            val plan = attachments.filterNot { it.state.startsWith("encrypted") || AttachmentFiles.localFile(app, it.localRelativePath) == null }
                .associateWith { java.util.UUID.randomUUID().toString() }
            val copy = NoteUtilityActions.localCopy(note, "local-${java.util.UUID.randomUUID()}", System.currentTimeMillis())
            val copied = copy.copy(html = NoteUtilityActions.remapAttachmentLinks(copy.html, plan.mapKeys { it.key.id }))
            val local = NorroVelDatabase.local(app); local.withTransaction { copyLocalAttachments(local, copied, plan) }
        }
    }

    fun upload(id: String) = operation("已保存到 NAS") {
        NoteMutationRepository(getApplication(), db).upload(id)
    }

    /** Copy a local note and its attachments to the selected NAS notebook; the local original is kept. */
    fun uploadLocalToNas(id: String, targetParent: String) = operation("已上传到 NAS，全部附件已核验；原本地笔记保留") {
        val app = getApplication<Application>()
        // This is an identity comparison: it passes only when this view model was built on the
        // local database instance.
        check(db === NorroVelDatabase.local(app)) { "请在本地笔记空间中执行上传" }
        check(PrivacyPreferences(app).networkAllowed()) { "请先允许 NAS 联网" }
        val source = checkNotNull(db.notes().get(id)) { "笔记不存在，请刷新后重试" }
        check(!EncryptedNoteBody.isEncrypted(source.html)) { "加密笔记暂不支持直接上传，请先解锁后另存为 NAS 笔记" }
        val nasDatabase = NorroVelDatabase.get(app)
        val target = checkNotNull(nasDatabase.metadata().notebook(targetParent)) { "目标 NAS 记事本不存在，请刷新后重试" }
        check(!SharedAccess.readOnly(target.permission)) { "目标 NAS 记事本为只读，无法上传" }
        val sourceAttachments = db.attachments().forNote(id)
        sourceAttachments.forEach {
            check(!it.state.startsWith("encrypted") && AttachmentFiles.localFile(app, it.localRelativePath) != null) {
                "存在未下载、缺失或加密的附件，未开始上传；请先准备完整附件"
            }
        }
        // One map drives both the link rewrite and the copied rows, so getValue below cannot miss
        // an id.
        val ids = sourceAttachments.associateBy({ it.id }, { "local-att-${java.util.UUID.randomUUID()}" })
        val draft = NoteUtilityActions.nasDraft(source, "nas-draft-${java.util.UUID.randomUUID()}", targetParent, System.currentTimeMillis())
        val copy = draft.copy(html = NoteUtilityActions.remapAttachmentLinks(draft.html, ids))
        val preference = db.metadata().preference(id)
        // Copies belong to the draft id, drop remoteRef and start in state "local", so each one is
        // uploaded as new.
        val copied = sourceAttachments.map { it.copy(id = ids.getValue(it.id), noteId = copy.id, remoteRef = null, state = "local") }
        NasOperations.mutex.withLock {
            // nasDatabase was fetched before the lock was taken; if get now returns another
            // instance, the draft would land in the wrong account's database.
            check(nasDatabase === NorroVelDatabase.get(app)) { "账号已变化，请重新上传" }
            nasDatabase.withTransaction { saveUploadedDraft(nasDatabase, copy, copied, preference) }
        }
        // Steps run in order: upload the note, queue each attachment, upload it and delete its
        // "upload:<id>" transfer, then verify every link is published. Any non-cancellation
        // failure becomes one IllegalStateException that operation displays, and the saved draft
        // stays in the NAS database.
        try {
            // Upload the note only after its complete copied attachment set is durable.
            val remote = checkNotNull(NoteMutationRepository(app, nasDatabase).upload(copy.id)) { "NAS 上传结果待核对" }
            val nasAttachments = NasAttachments(app, nasDatabase)
            copied.forEach { AttachmentTransferQueue.enqueue(app, nasDatabase, checkNotNull(nasDatabase.attachments().get(it.id)), "upload") }
            copied.forEach { val attachment = checkNotNull(nasDatabase.attachments().get(it.id)); nasAttachments.upload(attachment); nasDatabase.transfers().delete("upload:${attachment.id}") }
            check(nasAttachments.allLinkedPublished(checkNotNull(nasDatabase.notes().get(remote.id)), copied.map { it.id })) { "附件尚未全部上传并核验" }
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            throw IllegalStateException("上传未完成；原本地笔记及附件均保留。NAS 副本可能已创建，请在 NAS 副本的附件管理中核对并重试，勿重复上传本地笔记")
        }
    }

    /**
     * Unlike upload, this skips operation: there is no busy guard and no notice, and exceptions
     * propagate to the caller.
     */
    suspend fun uploadNow(id: String): NoteEntity? = withContext(Dispatchers.IO) {
        NoteMutationRepository(getApplication(), db).upload(id)
    }
}

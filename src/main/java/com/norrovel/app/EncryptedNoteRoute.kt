/*
 * Holds one encrypted note's editing session in remembered Compose state keyed by the note id, so
 * a different noteId starts from fresh state. The route reads the note row once and shows an
 * unlock panel until decrypted text is present. It then composes the sensitive rich editor over
 * that text, plus an attachments dialog or an actions dialog when asked. Saves and drafts share
 * one write helper that runs the encryption work on the IO dispatcher and tracks progress and
 * errors. A trip to a picker or the camera holds an external-activity gate token until its result
 * returns, and each resume reads the stored row again.
 */
package com.norrovel.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Editor route of an encrypted note: the note opens only with its password, is edited in the
 * sensitive editor on its decrypted text and is saved encrypted again (drafted, and uploaded on the
 * NAS). It relocks when its stored text changes; its attachments stay encrypted and are managed in
 * [EncryptedAttachmentsDialog]; sharing the decrypted text and changing the password go through
 * [EncryptedActionsDialog].
 */
@Composable
internal fun EncryptedNoteRoute(
    noteId: String,
    db: NorroVelDatabase,
    nas: Boolean,
    libraryVm: LibraryViewModel,
    editorVm: EditorViewModel,
    onClose: () -> Unit,
    onOpenNote: (String) -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope (unlock, sync, saves) are cancelled when the route
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // relock increments this counter; onUnlock reads its value into attempt and passes both that
    // value and the live state to unlockEncryptedNote.
    val epoch = remember(noteId) { mutableIntStateOf(0) }
    // Set by sync, by unlock, by the finally of every write and by the actions dialog; follow
    // copies it into stored.
    val dbEnvelopeSnapshot = remember(noteId) { mutableStateOf<NoteEntity?>(null) }
    // The password that opened the note, used by saves, image loading and both dialogs; it is
    // empty while locked and relock empties it again.
    val unlockedKeyPassword = remember(noteId) { mutableStateOf("") }
    // Null means locked, and the unlock panel is shown; otherwise it holds the decrypted HTML that
    // the editor starts from.
    val plaintext = remember(noteId) { mutableStateOf<String?>(null) }
    // Title and HTML as last saved; draft compares the editor's document against them to skip a
    // write when nothing changed.
    val persistedTitle = remember(noteId) { mutableStateOf<String?>(null) }
    val persistedHtml = remember(noteId) { mutableStateOf<String?>(null) }
    val unlockError = remember(noteId) { mutableStateOf<String?>(null) }
    val unlockBusy = remember(noteId) { mutableStateOf(false) }
    // The note row being shown and saved against; while it is null, nothing is drawn.
    val stored = remember(noteId) { mutableStateOf<NoteEntity?>(null) }
    // rememberSaveable keeps the path of a pending camera file across recreation of the activity;
    // it is reset to empty once the file is consumed or deleted.
    val capturePath = rememberSaveable(noteId) { mutableStateOf("") }
    // What the app is away for (an import pick, the attachment being exported, a photo capture)
    // and the gate token held meanwhile.
    val externalActivity = remember(noteId) { mutableStateOf<Any?>(null) }
    // endExternal closes and clears this when a picker or the camera returns; a launch that fails
    // in away clears it at once.
    val externalToken = remember(noteId) { mutableStateOf<Any?>(null) }
    // Text typed into the unlock panel; relock empties it.
    var password by remember(noteId) { mutableStateOf("") }
    var saving by remember(noteId) { mutableStateOf(false) }
    var saveProgress by remember(noteId) { mutableStateOf<String?>(null) }
    var saveNotice by remember(noteId) { mutableStateOf<String?>(null) }
    // Incremented after each successful save and passed to the editor with the success notice.
    var saveRevision by remember(noteId) { mutableIntStateOf(0) }
    // Kept so onCancelSaving can cancel the running write.
    var saveJob by remember(noteId) { mutableStateOf<Job?>(null) }
    // Either "share" or "password"; any non-null value opens the actions dialog in that mode.
    var actionMode by remember(noteId) { mutableStateOf<String?>(null) }
    var attachmentsOpen by remember(noteId) { mutableStateOf(false) }
    // Pairs the chosen insert kind with the editor's HTML-insert callback until an imported
    // attachment is placed; cancelling a pick clears it.
    var insertion by remember(noteId) { mutableStateOf<Pair<EditorInsert, (String) -> Unit>?>(null) }
    // A picked or captured file Uri waiting for the attachments dialog; onConsumed resets it to
    // null.
    var pendingImport by remember(noteId) { mutableStateOf<Uri?>(null) }
    // Attachment id and destination Uri for an export chosen in the create-document picker.
    var pendingExport by remember(noteId) { mutableStateOf<Pair<String, Uri>?>(null) }
    val favorites by libraryVm.favorites.collectAsState()
    val books by libraryVm.notebooks.collectAsState()
    val error by editorVm.error.collectAsState()

    // The row is read once for each noteId and db; when it is missing, the route closes instead
    // and stored stays null.
    LaunchedEffect(noteId, db) {
        stored.value = db.notes().get(noteId) ?: return@LaunchedEffect onClose()
    }
    // The row the route saves against follows the one it last decrypted or checked.
    fun follow() { dbEnvelopeSnapshot.value?.let { stored.value = it } }
    // When the note is still unlocked after syncStoredNote, stored moves to the row that was just
    // checked.
    suspend fun sync() {
        syncStoredNote(db, noteId, plaintext, dbEnvelopeSnapshot, epoch, persistedHtml, unlockedKeyPassword)
        if (plaintext.value != null) follow()
    }
    // epoch is bumped and the decrypted text, saved HTML, key password and typed password are
    // cleared, which brings back the unlock panel; persistedTitle and stored are kept.
    fun relock() {
        epoch.intValue++
        plaintext.value = null
        persistedHtml.value = null
        unlockedKeyPassword.value = ""
        password = ""
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on lifecycle, note and db, so a change to any of them registers a new
    // observer. EncryptedNoteDisposable, whose result serves as this effect's dispose handler,
    // receives the observer and the external-activity states.
    DisposableEffect(lifecycle, noteId, db) {
        // Back in the app, the stored text is read again; a changed ciphertext relocks the note.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) scope.launch { sync() } }
        lifecycle.addObserver(observer)
        EncryptedNoteDisposable(lifecycle, observer, context, db, noteId, externalActivity, externalToken, capturePath)
    }

    val note = stored.value
    val text = plaintext.value
    // Nothing is composed until the first read of the row has finished.
    if (note == null) return
    // While locked, only the unlock panel and a back handler that closes the route are composed.
    if (text == null) {
        BackHandler(onBack = onClose)
        UnlockPanel(
            heading = "加密笔记",
            subtitle = "输入笔记密码后查看和编辑。",
            passwordLabel = "笔记密码",
            password = password,
            onPassword = { password = it; unlockError.value = null },
            busy = unlockBusy.value,
            error = unlockError.value,
            actionLabel = "解锁",
            onUnlock = {
                unlockBusy.value = true
                unlockError.value = null
                val attempt = epoch.intValue
                val input = password
                scope.launch {
                    // attempt and input are read before launching, so the coroutine uses the epoch
                    // and password from the moment of the tap, not later edits.
                    unlockEncryptedNote(attempt, input, libraryDocument(note, false), db, noteId, epoch, dbEnvelopeSnapshot, unlockedKeyPassword, plaintext, persistedTitle, persistedHtml, unlockError, unlockBusy)
                    // Only a successful unlock (plaintext now set) moves stored to the row that
                    // was decrypted.
                    if (plaintext.value != null) follow()
                }
            },
            noteTitle = note.title,
            footer = "密码只在解锁期间使用；忘记密码无法恢复。",
            secondary = { TextButton(onClick = onClose) { Text("返回列表") } },
        )
        return
    }

    // Favorite comes from the preference flow, the title prefers the last saved title, and html is
    // the decrypted text, not the stored ciphertext.
    val doc = libraryDocument(note, favorites.any { it.noteId == note.id && it.favorite }).copy(title = persistedTitle.value ?: note.title, html = text)
    // Keyed on text, so the image map is rebuilt from empty each time the decrypted HTML changes,
    // for example after a save's done step.
    val inlineImages by produceState(emptyMap<String, String>(), noteId, db, text) {
        // Each run of the producer starts with its own cache, which is handed to the loader.
        val cache = mutableMapOf<String, Pair<Int, String>>()
        // On the NAS, inline images are fetched first on the IO dispatcher; on the phone this step
        // is skipped.
        if (nas) withContext(Dispatchers.IO) {
            try {
                loadEncryptedInlineImages(context, db, note, unlockedKeyPassword.value, text)
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a restart of produceState is not swallowed by
                // the catch that follows.
                throw cancelled
            } catch (_: Exception) {
                // Images that could not be fetched stay as placeholders.
            }
        }
        val loader = EncryptedNoteImagesLoader(this, context, db, noteId, cache, unlockedKeyPassword, plaintext)
        // Each emission of the note's image attachments is passed to the loader; the collect runs
        // until the producer is cancelled.
        ImageAttachmentsFlow(db.attachments().observeForNote(noteId)).collect { loader.load(it) }
    }
    // Runs one encrypted write, then done; the route's rows follow it even when it fails halfway.
    fun write(progress: String, done: () -> Unit, work: suspend () -> Unit) {
        saving = true
        saveProgress = progress
        // The error from any earlier run is cleared before the new one starts.
        editorVm.error.value = null
        // The job is stored so the editor's cancel action can stop it.
        saveJob = scope.launch {
            try {
                // The work runs on IO, and done runs back on the scope's dispatcher only when the
                // work does not throw.
                withContext(Dispatchers.IO) { work() }
                done()
            } catch (cancelled: CancellationException) {
                // Cancellation ends the write without showing an error.
                throw cancelled
            } catch (e: Exception) {
                // Uses the exception's message when it is not blank, otherwise a generic retry
                // hint.
                editorVm.error.value = "加密保存失败：${e.message?.takeIf(String::isNotBlank) ?: "请重试"}；请留在编辑页"
            } finally {
                dbEnvelopeSnapshot.value = stored.value
                // Clearing saving enables the back handler again.
                saving = false
                saveProgress = null
            }
        }
    }
    // Back, error-back and the draft action all end here, and done is onClose, so the route closes
    // after the write.
    fun draft(current: RichNoteDocument) = write("正在加密保存草稿…", onClose) {
        // Unchanged title and HTML skip the save, but write still runs and closes the route.
        if (current.title != persistedTitle.value || current.html != persistedHtml.value) {
            stored.value = saveDraft(EncryptedNoteSave(context, db, nas), checkNotNull(stored.value), current, current.html, unlockedKeyPassword.value)
        }
    }
    // Records what the app is leaving for and takes a gate token before launching; a launch that
    // throws, for instance when no app can handle it, undoes all of it.
    fun away(activity: Any, launch: () -> Unit) {
        externalActivity.value = activity
        externalToken.value = ExternalActivityGate.begin()
        if (runCatching(launch).isFailure) {
            endExternal(externalActivity, externalToken)
            // The capture file is deleted and its path cleared; with no capture the path is empty.
            CaptureFiles.delete(context, capturePath.value)
            capturePath.value = ""
            // A pending insert is abandoned and the attachments panel closed.
            if (insertion != null) { insertion = null; attachmentsOpen = false }
            editorVm.error.value = "无法打开系统应用，请重试"
        }
    }
    // A null uri means the pick was cancelled, which also abandons a pending insert; the gate ends
    // in both cases.
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        endExternal(externalActivity, externalToken)
        if (uri != null) pendingImport = uri else if (insertion != null) { insertion = null; attachmentsOpen = false }
    }
    // The attachment stored by away is read before endExternal clears it; reversing the two would
    // lose the item.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val item = externalActivity.value as? AttachmentEntity
        endExternal(externalActivity, externalToken)
        if (uri != null && item != null) pendingExport = item.id to uri
    }
    // The pending capture is read before it is cleared; when no photo was taken, the capture file
    // is deleted and the insert abandoned.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val capture = externalActivity.value as? PendingCapture
        endExternal(externalActivity, externalToken)
        if (taken && capture != null) pendingImport = capture.uri
        else { CaptureFiles.delete(context, capturePath.value); capturePath.value = ""; insertion = null; attachmentsOpen = false }
    }

    // Disabled while saving, so back cannot start a second write on top of the running one.
    BackHandler(enabled = !saving) { draft(doc) }
    RichNoteEditor(
        initial = doc,
        nas = nas,
        notebookName = books.firstOrNull { it.id == doc.parentId }?.let(SharedAccess::label),
        sensitive = true,
        inlineImages = inlineImages,
        saving = saving,
        saveProgress = saveProgress,
        saveError = error,
        saveNotice = saveNotice,
        saveRevision = saveRevision,
        onClose = onClose,
        onErrorBack = ::draft,
        onCancelSaving = { saveJob?.cancel() },
        onShare = { actionMode = "share" },
        onEncrypt = { actionMode = "password" },
        onDraft = ::draft,
        onOpenNote = onOpenNote,
        onOpenAttachment = { attachmentsOpen = true },
        onAttachments = { attachmentsOpen = true },
        onInsert = { insert, _, insertHtml ->
            insertion = insert to insertHtml
            attachmentsOpen = true
            when (insert) {
                // The capture file is created before the camera is launched; if creation fails,
                // the insert is abandoned and an error shown.
                EditorInsert.CAMERA -> {
                    val capture = runCatching { CaptureFiles.create(context, ".jpg") }.getOrNull()
                    if (capture == null) { insertion = null; attachmentsOpen = false; editorVm.error.value = "无法启动相机，请重试" }
                    else { capturePath.value = capture.path; away(capture) { camera.launch(capture.uri) } }
                }
                // Image inserts pick only images; every other insert kind that reaches this branch
                // opens the picker for any file type.
                EditorInsert.IMAGE -> away(insert) { importPicker.launch(arrayOf("image/*")) }
                else -> away(insert) { importPicker.launch(arrayOf("*/*")) }
            }
        },
        insertOptions = setOf(EditorInsert.IMAGE, EditorInsert.CAMERA, EditorInsert.CHECKLIST, EditorInsert.TABLE, EditorInsert.HIGHLIGHT_BLOCK, EditorInsert.CODE_BLOCK, EditorInsert.FILE),
        onSave = { saved ->
            saveNotice = null
            val done: () -> Unit = {
                persistedTitle.value = saved.title
                plaintext.value = persistedHtml.value
                saveNotice = "保存成功"
                saveRevision++
                stored.value?.id?.takeIf { it != noteId }?.let(onOpenNote)
            }
            write(if (nas) "正在加密并保存到 NAS…" else "正在加密保存…", done) {
                // The secret is read once for the whole save. When this work succeeds, done sets
                // plaintext to persistedHtml and opens the saved note if its id differs from
                // noteId.
                val secret = unlockedKeyPassword.value
                saveEncryptedNote(saved, db, noteId, nas, context, secret, EncryptedNoteSave(context, db, nas), persistedHtml, stored)
                // On the NAS, stored is replaced by the row latestNote returns, which done then
                // checks for a changed id.
                if (nas) stored.value = latestNote(db, checkNotNull(stored.value), context, secret, persistedHtml)
            }
        },
    )
    if (attachmentsOpen) {
        // While the dialog is composed, the dispose handler from ExternalTokenDisposable is bound
        // to the gate token.
        DisposableEffect(Unit) { ExternalTokenDisposable(externalToken) }
        EncryptedAttachmentsDialog(
            note = note,
            db = db,
            password = unlockedKeyPassword.value,
            nas = nas,
            pendingImport = pendingImport,
            pendingExport = pendingExport,
            onConsumed = {
                pendingImport = null
                pendingExport = null
                CaptureFiles.delete(context, capturePath.value)
                capturePath.value = ""
            },
            onImport = { away(Unit) { importPicker.launch(arrayOf("*/*")) } },
            onExport = { item -> away(item) { exportPicker.launch(item.name) } },
            onImported = { item ->
                insertion?.let { (insert, insertHtml) ->
                    insertHtml(EditorAttachmentMarkup.make(item.id, item.name, item.mimeType, insert))
                    // Once the attachment's markup has been inserted, the insert ends and the
                    // panel closes; an import with no pending insert leaves the panel open.
                    insertion = null
                    attachmentsOpen = false
                }
            },
            onDismiss = {
                attachmentsOpen = false
                insertion = null
                scope.launch { sync() }
            },
        )
    }
    // A result with a new id opens that note; the same id with lock set relocks this one.
    actionMode?.let { mode ->
        EncryptedActionsDialog(
            note = note,
            db = db,
            nas = nas,
            password = unlockedKeyPassword.value,
            initialMode = mode,
            onUpdated = { updated, lock ->
                stored.value = updated
                dbEnvelopeSnapshot.value = updated
                if (updated.id != noteId) onOpenNote(updated.id) else if (lock) relock()
            },
            onDismiss = { actionMode = null },
        )
    }
}

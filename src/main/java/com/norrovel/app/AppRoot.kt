/*
 * Drives the app's navigation from one NorroVelRuntimeState kept in Compose state: each
 * RuntimeEvent passes through NorroVelRuntime.reduce, and a when over the resulting route picks
 * the screen. The chosen NotebookSpace picks the NAS or phone database, and the library and editor
 * view models are keyed on space and database file, so a switch yields models over the other
 * database. Syncing has two parts: sync() marks the runtime as syncing and starts
 * SyncCenterViewModel, and an effect keyed on that flag waits for the run to end before
 * dispatching SyncFinished. The editor route fills the shared editing state from the database or
 * the NAS, then hands saves, attachments and encryption to helpers that write back into the same
 * remembered states.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrovel.shared.AppearanceSettings
import com.norrovel.shared.EditorAttachmentMarkup
import com.norrovel.shared.EditorInsert
import com.norrovel.shared.RichNoteDocument
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's routes: the state moves only through [NorroVelRuntime.reduce], and each route shows
 * its screen. [localMode] is the phone space chosen at the startup gate.
 */
@Composable
fun AppRoot(appearance: AppearanceSettings, localMode: Boolean = false, onAppearanceChange: (AppearanceSettings) -> Unit) {
    val context = LocalContext.current
    // Both view models take an Application, so the factory is given the application context rather
    // than the composable's own context.
    val app = context.applicationContext as Application
    val scope = rememberCoroutineScope()
    // The gate opens on a live session (unlocked), on the phone space, or with nothing saved.
    var runtime by remember {
        // Evaluated only on first composition, since remember has no keys; later changes to
        // localMode or LiveConnection.session do not reset the route.
        mutableStateOf(
            when {
                localMode -> NorroVelRuntime.reduce(NorroVelRuntimeState(), RuntimeEvent.OpenLibrary)
                LiveConnection.session != null -> NorroVelRuntime.reduce(NorroVelRuntimeState(), RuntimeEvent.Connected)
                else -> NorroVelRuntimeState()
            },
        )
    }
    // Replaces the whole state with the reducer's result, which recomposes AppRoot; because it
    // reads the current runtime each time, two calls in one handler chain, the second seeing the
    // first's route.
    fun dispatch(event: RuntimeEvent) { runtime = NorroVelRuntime.reduce(runtime, event) }
    // Starts on the NAS space only when the gate opened connected; afterwards the connection
    // callbacks, the library's space picker and the logout reset change it.
    var space by remember { mutableStateOf(if (runtime.connected) NotebookSpace.NAS else NotebookSpace.LOCAL) }
    val nas = space == NotebookSpace.NAS
    // Keyed on space, so switching space swaps the database, and the effects and producers below
    // that take db as a key restart over the new one.
    val db = remember(space) { if (nas) NorroVelDatabase.get(context) else NorroVelDatabase.local(context) }
    // Rebuilt with db so new models get the current database; it makes an EditorViewModel for that
    // class and a LibraryViewModel for any other class.
    val factory = remember(db) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                (if (modelClass == EditorViewModel::class.java) EditorViewModel(app, db) else LibraryViewModel(app, db)) as T
        }
    }
    // The key holds space and database file name, so each pair gets its own stored model; a fixed
    // key would hand back the model already built over the earlier database.
    val libraryVm: LibraryViewModel = viewModel(key = "library-$space-${db.openHelper.databaseName}", factory = factory)
    val editorVm: EditorViewModel = viewModel(key = "editor-$space-${db.openHelper.databaseName}", factory = factory)
    // The note the editor shows; null makes the editor route read the note itself, while a value
    // whose id matches the route skips that read.
    val editing = remember { mutableStateOf<RichNoteDocument?>(null) }
    val saving = remember { mutableStateOf(false) }
    val saveProgress = remember { mutableStateOf<String?>(null) }
    // Note id, html and image map from the last save; the editor uses the map only while id and
    // html both still match the open note.
    val savedImages = remember { mutableStateOf<Triple<String, String, Map<String, String>>?>(null) }
    val attachmentInsert = remember { mutableStateOf<EditorInsert?>(null) }
    val attachmentInsertHtml = remember { mutableStateOf<((String) -> Unit)?>(null) }
    val attachmentNote = remember { mutableStateOf<String?>(null) }
    // Holds the running open job; a new attachment open starts only while this is null.
    val openingAttachment = remember { mutableStateOf<Job?>(null) }
    var saveJob by remember { mutableStateOf<Job?>(null) }
    var opening by remember { mutableStateOf<Job?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var encrypting by remember { mutableStateOf<RichNoteDocument?>(null) }
    var encryptedId by remember { mutableStateOf<String?>(null) }
    // The sync model reads the account database that is active when it is made.
    val syncVm: SyncCenterViewModel = viewModel(key = "sync-${NorroVelDatabase.scope(context)}")
    val syncState by syncVm.state.collectAsState()
    var syncResult by remember { mutableStateOf<String?>(null) }
    // Flags the runtime as syncing before starting the model, so the effect keyed on
    // runtime.syncing begins waiting and the auto-sync loop and the Sync route see a run in
    // progress.
    fun sync() {
        dispatch(RuntimeEvent.SyncRequested)
        syncVm.sync()
    }
    // A login lands on the Sync route, which starts a sync; when it is over the library shows.
    LaunchedEffect(runtime.route) { if (runtime.route == AppRoute.Sync && !runtime.syncing) sync() }
    LaunchedEffect(runtime.syncing) {
        if (runtime.syncing) {
            // first suspends until a state with running false arrives and keeps its message for
            // the library; if AppRoot leaves composition first, the effect is cancelled and
            // SyncFinished is not sent.
            syncResult = syncVm.state.first { !it.running }.message
            dispatch(RuntimeEvent.SyncFinished)
        }
    }

    // Foreground auto-sync: every 5 minutes while the library shows with a live connection, when
    // "auto" is on and, under "wifi" (on unless chosen off), the network is unmetered; it stops
    // while the app is not in the foreground. Other routes are left alone, since a finished sync
    // lands on the library.
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels this block below STARTED and restarts it on return, so the wait
    // begins again: leaving after 4 minutes and coming back puts the next check 5 minutes after
    // the return.
    LaunchedEffect(runtime.connected, lifecycleOwner) {
        if (runtime.connected) lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(5 * 60_000L)
                val options = context.getSharedPreferences("sync-options", Context.MODE_PRIVATE)
                val metered = context.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered
                // Options and network are read at each tick, so a changed setting applies at the
                // next check. Worked case: auto on, wifi unset (true) and a metered network give
                // !(true && true) = false, so no sync; with wifi off the same network syncs.
                if (options.getBoolean("auto", false) && !(options.getBoolean("wifi", true) && metered) &&
                    runtime.route == AppRoute.Library && !runtime.syncing) sync()
            }
        }
    }

    // Clearing editing first makes the editor route read the chosen note from the database rather
    // than keep a previous document.
    fun openNote(id: String) {
        editing.value = null
        dispatch(RuntimeEvent.OpenNote(id))
    }
    when (val route = runtime.route) {
        // Ready moves to the NAS space before Connected; offline clears the live session and opens
        // the library on the phone space.
        AppRoute.Connect -> ConnectionScreen(
            onReady = { space = NotebookSpace.NAS; dispatch(RuntimeEvent.Connected) },
            onOffline = { LiveConnection.clear(); space = NotebookSpace.LOCAL; dispatch(RuntimeEvent.OpenLibrary) },
        )
        AppRoute.Sync -> SyncScreen(syncState, onSync = ::sync)
        // A new note gets a space prefix plus a random UUID, for example local-<uuid>, and is
        // placed in editing before OpenNote, so the editor finds it under a matching id and skips
        // the database read. Sync is offered only while connected.
        AppRoute.Library -> LibraryScreen(
            viewModel = libraryVm,
            space = space,
            spaces = NotebookSpaces.available(runtime.connected),
            onSpace = { space = it },
            onOpenNote = ::openNote,
            onNewNote = { parent ->
                editing.value = RichNoteDocument(id = "${if (nas) "nas-draft" else "local"}-${UUID.randomUUID()}", title = "", html = "", parentId = parent)
                dispatch(RuntimeEvent.OpenNote(checkNotNull(editing.value).id))
            },
            onSearch = { dispatch(RuntimeEvent.OpenSearch) },
            onSettings = { dispatch(RuntimeEvent.OpenSettings) },
            syncing = runtime.syncing,
            onSync = if (runtime.connected) ::sync else null,
            syncMessage = syncResult,
            onDismissSyncMessage = { syncResult = null },
        )
        AppRoute.Search -> SearchScreen(db, onOpenNote = ::openNote, onBack = { dispatch(RuntimeEvent.OpenLibrary) })
        AppRoute.Settings -> AppearanceScreen(
            appearance,
            onAppearanceChange,
            runtime.connected,
            onReconnect = { dispatch(RuntimeEvent.Logout) },
            onDisconnect = {
                scope.launch {
                    // The first callback clears the sync message and dispatches Logout only when
                    // resetAfterLogout passes false; the second lets it set the space.
                    resetAfterLogout(context, { if (!it) { syncResult = null; dispatch(RuntimeEvent.Logout) } }, { space = it }, ::dispatch)
                }
            },
            onBack = { dispatch(RuntimeEvent.OpenLibrary) },
        )
        is AppRoute.Editor -> {
            // A new NAS note is saved under the id the NAS gives it; its route keeps the draft id.
            val doc = editing.value?.takeIf { it.id == route.noteId || route.noteId.startsWith("nas-draft-") }
            // A save's notice and its return to the preview belong to the note that was saved.
            val saveNotice = remember(route.noteId) { mutableStateOf<String?>(null) }
            val saveRevision = remember(route.noteId) { mutableIntStateOf(0) }
            // A stored note is read once on open; a NAS note is first read fresh from the NAS.
            LaunchedEffect(route.noteId, db) {
                if (doc != null) return@LaunchedEffect
                val stored = db.notes().get(route.noteId)
                // The favorite flag comes from the library's current snapshot and is not refreshed
                // while the note stays open.
                val favorite = libraryVm.favorites.value.any { it.noteId == route.noteId && it.favorite }
                // A note absent from this database sends the user back to the library.
                if (stored == null) { dispatch(RuntimeEvent.OpenLibrary); return@LaunchedEffect }
                // An encrypted note opens in its own route, which asks for its password.
                if (EncryptedNoteBody.isEncrypted(stored.html)) { encryptedId = stored.id; return@LaunchedEffect }
                var document = libraryDocument(stored, favorite)
                // Only stored NAS notes are refreshed; device drafts and nas-draft ids open as
                // stored.
                if (nas && !NotebookSpaces.isDeviceDraft(stored) && !stored.id.startsWith("nas-draft-")) {
                    // Publishing this effect's job lets the loading dialog's cancel button stop
                    // the refresh; it is cleared once the call returns or throws.
                    opening = coroutineContext[Job]
                    val fresh = runCatching { AppRootOpenNoteFresh(context, db, document)() }
                    opening = null
                    // A null result means the note is gone from the NAS, so a notice is set and
                    // the library shown; a failure keeps the stored copy and sets a different
                    // notice.
                    fresh.onSuccess { if (it == null) { notice = "笔记已在 NAS 上删除"; dispatch(RuntimeEvent.OpenLibrary); return@LaunchedEffect } else document = libraryDocument(it, favorite) }
                        .onFailure { notice = "未能读取 NAS 最新内容，已打开本机保存的版本" }
                }
                editing.value = document
            }
            // This check comes before doc, so a note found encrypted during load opens the
            // password route instead of the editor.
            if (encryptedId == route.noteId) {
                EncryptedNoteRoute(route.noteId, db, nas, libraryVm, editorVm, onClose = { encryptedId = null; dispatch(RuntimeEvent.OpenLibrary) }, onOpenNote = ::openNote)
            } else if (doc != null) {
                // Restarts when the note's id, html or database changes; cache lives for one run
                // of the producer and is handed to every update.
                val inlineImages by produceState(emptyMap<String, String>(), doc.id, doc.html, db) {
                    val cache = mutableMapOf<String, Pair<Int, String>>()
                    if (nas) loadInlineImagesInBackground(context, db, doc.id, doc.html)
                    // Each emission of this note's attachment rows goes to AppRootImages, which is
                    // given the producer scope that sets the map the editor shows.
                    ImageAttachmentsFlow(db.attachments().observeForNote(doc.id)).collect { AppRootImages(this, context, db, doc.id, cache, doc.html)(it) }
                }
                val error by editorVm.error.collectAsState()
                val books by libraryVm.notebooks.collectAsState()
                // saving turns true before the coroutine starts, so the back handler and the
                // editor see the save at once; saveDraft's last callback sets it again when done.
                fun draft(draft: RichNoteDocument) {
                    saving.value = true
                    scope.launch { saveDraft(editorVm, draft, doc, { editing.value = it }, ::dispatch) { saving.value = it } }
                }
                // Back saves the current document as a draft; while a save runs, back is not
                // handled here, so it cannot start a second save.
                BackHandler(enabled = !saving.value) { draft(doc) }
                // The images from the last save are used only while they belong to this note id
                // and html; otherwise the map produced above is shown.
                RichNoteEditor(
                    initial = doc,
                    nas = nas,
                    notebookName = books.firstOrNull { it.id == doc.parentId }?.let(SharedAccess::label),
                    inlineImages = savedImages.value?.takeIf { it.first == doc.id && it.second == doc.html }?.third ?: inlineImages,
                    saving = saving.value,
                    saveProgress = saveProgress.value,
                    saveError = error,
                    saveNotice = saveNotice.value,
                    saveRevision = saveRevision.intValue,
                    onClose = { editing.value = null; dispatch(RuntimeEvent.OpenLibrary) },
                    onErrorBack = ::draft,
                    onCancelSaving = { saveJob?.cancel() },
                    onShare = { NoteUtilityActions.share(context, it) },
                    onEncrypt = { encrypting = it },
                    onDraft = ::draft,
                    onOpenNote = ::openNote,
                    onOpenAttachment = { id ->
                        if (openingAttachment.value == null) openingAttachment.value = scope.launch {
                            // The job is launched only when none is running, and openingAttachment
                            // is handed to the effect along with editing.
                            openAttachmentEffect(doc, context, editorVm, space, db, id, editing, openingAttachment)
                        }
                    },
                    onAttachments = { current ->
                        saving.value = true
                        scope.launch { saveDraftEffect(editorVm, current, doc, attachmentInsert, attachmentInsertHtml, attachmentNote, saving) }
                    },
                    onInsert = { insert, current, insertHtml ->
                        saving.value = true
                        scope.launch { insertAttachmentEffect(editorVm, current, doc, insert, insertHtml, attachmentInsert, attachmentInsertHtml, attachmentNote, saving) }
                    },
                    onSave = { saved ->
                        saving.value = true
                        saveJob = scope.launch {
                            // The job is stored in saveJob so the editor's cancel action can stop
                            // it; the helper receives every state it updates, saving included.
                            saveRichNote(saved, editorVm, doc, space, libraryVm, saveProgress, db, context, editing, savedImages, saveNotice, saveRevision, saving)
                        }
                    },
                )
                // The panel shows while attachmentNote is set, a state the two effects above
                // receive; each imported item becomes markup passed to the stored insert callback,
                // and nothing is inserted when none is stored. Dismiss clears all three attachment
                // states.
                attachmentNote.value?.let { noteId ->
                    AttachmentPanel(
                        noteId = noteId,
                        db = db,
                        remote = nas,
                        initialInsert = attachmentInsert.value,
                        onImported = { items -> attachmentInsertHtml.value?.let { insert -> items.forEach { insert(EditorAttachmentMarkup.make(it.id, it.name, it.mimeType, attachmentInsert.value)) } } },
                        onDeleted = { note -> editing.value = libraryDocument(note, doc.favorite) },
                        onDismiss = { attachmentNote.value = null; attachmentInsert.value = null; attachmentInsertHtml.value = null },
                    )
                }
                // Either encryption closes the dialog, clears editing and returns to the library,
                // so the editor no longer shows the note.
                encrypting?.let { note ->
                    val busy by libraryVm.busy.collectAsState()
                    NoteEncryptionDialog(
                        note = note,
                        nas = nas,
                        busy = busy,
                        onDismiss = { encrypting = null },
                        onEncryptLocal = { libraryVm.encryptLocal(note.id, it); encrypting = null; editing.value = null; dispatch(RuntimeEvent.OpenLibrary) },
                        onEncryptNas = { libraryVm.encryptNas(note.id, it); encrypting = null; editing.value = null; dispatch(RuntimeEvent.OpenLibrary) },
                    )
                }
            } else if (opening != null) {
                // Shown while the NAS refresh runs; outside taps are ignored, so only the cancel
                // button, which stops the job and returns to the library, closes it.
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = { TextButton({ opening?.cancel(); opening = null; dispatch(RuntimeEvent.OpenLibrary) }, content = AppRootLambdas.cancelTextButtonLabel) },
                    text = AppRootLambdas.loadingSurface,
                )
            }
        }
    }
    // The notice dialog sits outside the route switch, so a notice set while leaving the editor
    // still shows over the library.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton({ notice = null }, content = AppRootLambdas.gotItButtonLabel) },
            text = { androidx.compose.material3.Text(it) },
        )
    }
}

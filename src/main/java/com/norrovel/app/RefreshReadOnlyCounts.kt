package com.norrovel.app

import android.app.Application
import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

private suspend fun SyncCenterViewModel.saveNotebooks(
    books: List<NotebookEntity>,
    remote: List<RemoteNotebook>
) {
    // Local notebooks are saved first, so a remote notebook with the same id is saved after them.
    books.forEach { db.metadata().saveNotebook(it) }
    remote.forEach {
        val notebook = NotebookEntity(it.id, it.name, it.permission, it.owner)
        db.metadata().saveNotebook(notebook)
    }
}

private suspend fun refreshReadOnlyCounts(
    model: SyncCenterViewModel,
    client: Ref.ObjectRef<DSMReadOnlyClient>,
    apis: Ref.ObjectRef<Map<String, DiscoveredApi>>,
    stage: Ref.ObjectRef<String>,
    session: LiveSession,
    unreadableIds: MutableSet<String>,
    unreadable: Ref.IntRef
): Triple<Int, Int, Triple<Boolean, Long?, Int>> {
                // Holding the shared NAS mutex for the whole refresh keeps other NAS operations
                // from seeing the connection or tables halfway through reconciliation.
                NasOperations.mutex.withLock {
                    // If the application database instance has been replaced since the view model
                    // captured it, the refresh aborts before any remote call, so nothing is
                    // written into a database that is no longer current.
                    if (model.db !== NorroVelDatabase.get(model.getApplication<Application>())) error("账号已变化，请重新同步")
                    // The client and API map are re-read from LiveConnection after recovery, and
                    // published through the refs so the caller sees the recovered connection even
                    // if a later stage throws.
                    ConnectionRecovery.refresh(context = model.getApplication<Application>())
                    client.element = checkNotNull(LiveConnection.client)
                    apis.element = checkNotNull(LiveConnection.apis)
                    stage.element = "Notebook.List"
                    val recoveredClient = checkNotNull(client.element)
                    val recoveredApis = checkNotNull(apis.element)
                    val repository = NoteStationReadRepository(recoveredClient, recoveredApis, session)
                    val notebooks = repository.notebooks()
                    val books = model.db.metadata().allNotebooks()
                    val missingBooks = MissingRemoteCollections.books(books, notebooks, missingBooks(repository))
                    model.db.withTransaction {
                        reconcileBooks(
                            missingBooks,
                            notebooks,
                            model
                        )
                    }
                    stage.element = "Note.List"
                    val remote = repository.allNotes(pageSize = 100)
                    stage.element = "Note.Get"
                    // Always true here, so missing notes are always reconciled and the cursor is
                    // advanced as after a full pass.
                    val fullReconciled = true
                    val locals = model.db.notes().all().associateBy { note -> note.id }
                    val merged = IncrementalNotes.resolve(
                        summaries = remote,
                        locals = locals
                    ) { note -> loadNoteDetails(listOf(note), fetchNoteDetails(repository)).single() }
                    stage.element = "Note.ReconcileMissing"
                    val missing = if (fullReconciled) {
                        MissingRemoteNotes.reconcile(locals.values.toList(), remote, missingNotes(repository))
                    } else {
                        emptyList()
                    }
                    val all = merged + missing
                    // Ids are only added, never removed, so a note unreadable in an earlier pass
                    // stays counted in unreadable.
                    unreadableIds += all.filter { it.readError != null }.map { it.id }
                    unreadable.element = unreadableIds.size
                    stage.element = "Local.Merge"
                    for (note in all) {
                        val local = model.db.notes().get(note.id)
                        // Cached attachments are dropped when a readable note differs from its local copy.
                        val contentAdvanced = note.readError == null &&
                            local != null &&
                            (local.html != note.html || local.remoteVersion != note.version ||
                                local.title != note.title || local.parentId != note.parentId ||
                                local.syncState != "clean")
                        // Each note merges in its own transaction, so a failure partway keeps the
                        // notes already merged.
                        model.db.withTransaction { mergeNote(model, local, note) }
                        if (contentAdvanced) {
                            NasAttachments(model.getApplication<Application>(), model.db).clearCached(note.id)
                        }
                    }
                    RevokedAccessCache.clear(model.getApplication<Application>(), model.db)
                    model.getApplication<Application>().getSharedPreferences(
                        "notebook-create-${NorroVelDatabase.scope(model.getApplication<Application>())}",
                        Context.MODE_PRIVATE
                    ).edit().remove("pending").commit()
                    stage.element = "Shortcut.List"
                    NasFavorites.create(checkNotNull(client.element), checkNotNull(apis.element), session)
                        ?.let { NasFavorites.merge(model.db, it.list()) }
                    // Device drafts and notes marked remoteRemoved are left out of the note count.
                    val count = model.db.notes().all().count { note -> !NotebookSpaces.isDeviceDraft(note) && note.syncState != "remoteRemoved" }
                    val advancedModifiedAt = IncrementalNotes.advanceCursor(
                        oldCursor = null,
                        notes = remote,
                        fullReconciled = fullReconciled
                    )
                    // Returns the remote notebook count, the local note count, and then the
                    // reconciled flag, the new cursor and the number of remote notes listed.
                    return Triple(notebooks.size, count, Triple(fullReconciled, advancedModifiedAt, remote.size))
                }
}

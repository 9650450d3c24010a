/*
 * Pulls notebooks, notes and favorites from the NAS into the local database while holding the
 * shared NAS mutex. Notebooks are listed and saved first, then note summaries are resolved into
 * full notes, and local notes absent from the remote list are reconciled. Each note is then merged
 * through mergeRemoteNote, which keeps pending phone-side edits. Phase names are reported through
 * onPhase, and the result carries the notebook count, the local note count and cursor data.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

private suspend fun SyncCenterViewModel.saveNotebooks(
    books: List<NotebookEntity>,
    remote: List<RemoteNotebook>
) {
    books.forEach { db.metadata().saveNotebook(it) }
    // Remote notebooks are written after the missing ones, so they are saved last.
    remote.forEach {
        db.metadata().saveNotebook(NotebookEntity(it.id, it.name, it.permission, it.owner))
    }
}

internal suspend fun SyncCenterViewModel.pull(
    client: DsmClient,
    apis: Map<String, DiscoveredApi>,
    session: LiveSession,
    db: NorroVelDatabase,
    unreadableIds: MutableSet<String>,
    onPhase: (String) -> Unit,
    onUnreadable: () -> Unit
): Triple<Int, Int, Triple<Boolean, Long?, Int>> {
                NasOperations.mutex.withLock {
                    // Aborts if the database instance no longer matches the current one.
                    if (db !== NorroVelDatabase.get(getApplication<Application>())) error("账号已变化，请重新同步")
                    // The client and API map are re-read from LiveConnection after recovery, so
                    // the recovered connection replaces the one the caller passed in.
                    ConnectionRecovery.refresh(context = getApplication<Application>())
                    onPhase("Notebook.List")
                    val recoveredClient = checkNotNull(LiveConnection.client)
                    val recoveredApis = checkNotNull(LiveConnection.apis)
                    val repository = NoteStationReadRepository(recoveredClient, recoveredApis, session)
                    val notebooks = repository.notebooks()
                    val books = db.metadata().allNotebooks()
                    val missingBooks = MissingRemoteCollections.books(books, notebooks, MissingNotebookLookup(repository))
                    db.withTransaction {
                        saveNotebooks(
                            missingBooks,
                            notebooks
                        )
                    }
                    onPhase("Note.List")
                    val remote = repository.allNotes(pageSize = 100)
                    onPhase("Note.Get")
                    val fullReconciled = true
                    // Snapshot of local notes keyed by id, taken before any merge.
                    val locals = db.notes().all().associateBy { note -> note.id }
                    // Notes needing details are loaded one at a time, and single() requires
                    // exactly one result per note.
                    val merged = IncrementalNotes.resolve(
                        summaries = remote,
                        cached = locals
                    ) { note -> loadNoteDetails(listOf(note), ChangedNoteLookup(repository)).single() }
                    onPhase("Note.ReconcileMissing")
                    val missing = if (fullReconciled) {
                        MissingRemoteNotes.reconcile(locals.values.toList(), remote, MissingNoteLookup(repository))
                    } else {
                        emptyList()
                    }
                    val all = merged + missing
                    // Set.add returns false for ids already recorded, so onUnreadable fires once
                    // per newly unreadable id.
                    all.filter { it.readError != null }.forEach { if (unreadableIds.add(it.id)) onUnreadable() }
                    onPhase("Local.Merge")
                    for (note in all) {
                        // Reads the current row instead of the snapshot.
                        val local = db.notes().get(note.id)
                        // Cached attachments are dropped when a readable note differs from its local copy.
                        val contentAdvanced = note.readError == null &&
                            local != null &&
                            (local.html != note.html || local.remoteVersion != note.version ||
                                local.title != note.title || local.parentId != note.parentId ||
                                local.syncState != "clean")
                        // Each note merges in its own transaction.
                        db.withTransaction { mergeRemoteNote(local, note) }
                        if (contentAdvanced) {
                            // Runs only after the merge transaction has finished.
                            NasAttachments(getApplication<Application>(), db).clearCached(note.id)
                        }
                    }
                    RevokedAccessCache.clear(getApplication<Application>(), db)
                    // Removes the scope-specific "pending" key; commit() writes synchronously.
                    getApplication<Application>().getSharedPreferences(
                        "notebook-create-${NorroVelDatabase.scope(getApplication<Application>())}",
                        Context.MODE_PRIVATE
                    ).edit().remove("pending").commit()
                    onPhase("Shortcut.List")
                    // Favorites are merged only when create returns a non-null value.
                    NasFavorites.create(recoveredClient, recoveredApis, session)
                        ?.let { NasFavorites.merge(db, it.list()) }
                    // Counts notes that are neither device drafts nor "remoteRemoved".
                    val count = db.notes().all().count { note -> !NotebookSpaces.isDeviceDraft(note) && note.syncState != "remoteRemoved" }
                    // With no previous cursor, the new cursor is derived from this pull's
                    // summaries alone.
                    val advancedModifiedAt = IncrementalNotes.advanceCursor(
                        previous = null,
                        summaries = remote,
                        complete = fullReconciled
                    )
                    // Returns the notebook count, the note count, then the completeness flag, the
                    // cursor and the number of remote summaries.
                    return Triple(notebooks.size, count, Triple(fullReconciled, advancedModifiedAt, remote.size))
                }
}

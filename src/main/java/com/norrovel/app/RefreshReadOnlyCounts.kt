package com.norrovel.app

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

/*
 * Encrypts a NAS-backed note by building an encrypted draft and uploading it with the same
 * password. It first requires that the note exists, is writable, is not already encrypted and is
 * fully synced. The checks run in order, so only the first failing one raises its error.
 */
package com.norrovel.app

import com.norrovel.shared.NoteAccessPolicy

suspend fun encryptNasNote(
    password: String,
    id: String,
    viewModel: LibraryViewModel,
) {
    require(password.length in 4..10) { "笔记密码需为 4–10 位" }
    val note = viewModel.db.notes().get(id) ?: error("笔记不存在")
    val notebook = note.parentId?.let { viewModel.db.metadata().notebook(it) }
    if (NoteAccessPolicy.readOnly(
            remote = true,
            syncState = note.syncState,
            noteReadOnly = SharedAccess.readOnly(note.permission),
            notebookReadOnly = SharedAccess.readOnly(notebook?.permission),
        )
    ) {
        error("此笔记或记事本为只读")
    }
    if (EncryptedNoteBody.isEncrypted(note.html)) error("该笔记已加密，请解锁后操作")
    // A note with pending local changes, or one that has never been uploaded and so has no remote
    // version, is refused.
    if (note.syncState != "clean" || note.remoteVersion == null) {
        error("请先同步笔记后再加密")
    }
    // nas is set, so the encrypted draft is saved through the NAS path.
    val save = EncryptedNoteSave(viewModel.getApplication(), viewModel.db, nas = true)
    val draft = save.draft(note, note.title, note.html, password)
    save.upload(draft, password)
}

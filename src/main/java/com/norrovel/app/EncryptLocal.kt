/*
 * Encrypts a note's body in place in the local database after several checks, then stamps the
 * local modification time.
 */
package com.norrovel.app

internal suspend fun encryptLocalNote(password: String, id: String, viewModel: LibraryViewModel) {
    require(password.length in 4..10) { "笔记密码需为 4–10 位" }
    val note = viewModel.db.notes().get(id)
        ?: error("笔记不存在")
    if (SharedAccess.readOnly(note.permission)) error("此笔记为只读")
    if (EncryptedNoteBody.isEncrypted(note.html)) error("该笔记已经加密")
    // Identity comparison: this passes only when the view model holds the very instance that
    // local() returns.
    val local = viewModel.db === NorroVelDatabase.local(viewModel.getApplication())
    if (!local) error("请在本地笔记空间中执行加密")
    val encrypted = LocalEncryption.encrypt(note.html, password)
    viewModel.db.notes().upsert(
        note.copy(
            html = encrypted,
            localModified = System.currentTimeMillis(),
        ),
    )
}

/*
 * Runs an optional import, then an optional export: the export looks up the note's attachment by
 * id, verifies its cached encrypted copy with password, then decrypts it into the target uri.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref

internal suspend fun importAndExportAttachment(
    pendingImport: Uri?,
    pendingExport: Pair<String, Uri>?,
    imported: Ref.ObjectRef<AttachmentEntity>,
    nas: Boolean,
    service: EncryptedAttachments?,
    localService: LocalEncryptedAttachments?,
    db: NorroVelDatabase,
    note: NoteEntity,
    context: Context,
    password: String
) {
    // nas picks the remote service, which must be non-null, or else the local store.
    pendingImport?.let { uri ->
        imported.element = if (nas) checkNotNull(service) { "请登录对应 NAS" }.importFile(uri) else checkNotNull(localService).importFile(uri)
    }
    val (attachmentId, uri) = pendingExport ?: return
    val entity = db.attachments().forNote(note.id).firstOrNull { it.id == attachmentId }
        ?: error("附件缓存已清理，请重新下载")
    val cached = EncryptedAttachments.cachedFile(context, checkNotNull(entity.localRelativePath)) ?: error("附件缓存已清理，请重新下载")
    // Runs before the output opens, so a failed check leaves uri untouched.
    EncryptedAttachmentFile.verify(cached, password)
    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { EncryptedAttachmentFile.read(cached, password, it) }
}

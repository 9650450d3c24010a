package com.norrovel.app

import android.content.Context
import android.net.Uri

/** Plain export of a cached encrypted attachment file. */
internal object EncryptedFiles {
    fun exportDecrypted(context: Context, path: String, password: String, target: Uri) {
        // A missing cache entry ends here with a message asking for a fresh download, before the
        // password is tried.
        val cached = EncryptedAttachments.cachedFile(context, path) ?: error("附件缓存已清理，请重新下载")
        // The whole file is verified before the target is opened, so a wrong password never
        // truncates the destination.
        EncryptedAttachmentFile.verify(cached, password)
        // Mode "wt" truncates the target, so a shorter export leaves no tail of an older file.
        checkNotNull(context.contentResolver.openOutputStream(target, "wt")).use { EncryptedAttachmentFile.read(cached, password, it) }
    }
}

package com.norrovel.app

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.net.URI
import java.util.Locale

object AttachmentFiles {
    fun localFile(context: Context, path: String?): File? {
        if (path == null) return null
        val root = File(context.filesDir, "attachments").canonicalFile
        val candidate = runCatching {
            // A "file:" URI is taken as absolute; any other value is resolved under filesDir. A
            // malformed URI gives null.
            if (path.startsWith("file:")) File(URI(path)) else File(context.filesDir, path)
        }.getOrNull()?.canonicalFile
        // The canonical path must sit strictly inside the attachments folder and be a regular
        // file, so "..", links leading out, a sibling like "attachments-old" and the folder itself
        // are all rejected.
        return candidate?.takeIf { it.path.startsWith(root.path + File.separator) && it.isFile }
    }

    /**
     * Any failure returns false instead of throwing, including a missing file or no app to open
     * it.
     */
    fun open(context: Context, item: AttachmentEntity): Boolean = runCatching {
        val file = checkNotNull(localFile(context, item.localRelativePath))
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val extensionType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            item.name.substringAfterLast('.', "").lowercase(Locale.ROOT),
        )
        // The file extension only refines generic or missing stored types.
        val type = when (item.mimeType.lowercase(Locale.ROOT)) {
            "image" -> extensionType ?: "image/*"
            "application/octet-stream", "" -> extensionType ?: "application/octet-stream"
            else -> item.mimeType
        }
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }.isSuccess

    /** Clears the encrypted attachments of every database when the user asked for that on exit. */
    suspend fun clearAll(context: Context) = startupCleanup(context)

    /** Delete only after every local database has lost its final reference. */
    suspend fun deleteIfUnreferenced(context: Context, path: String?) {
        if (path == null) return
        val file = localFile(context, path) ?: EncryptedAttachments.cachedFile(context, path) ?: return
        // A file still referenced by any "norrovel*.db" database is kept.
        val references = context.databaseList()
            .filter { it.startsWith("norrovel") && it.endsWith(".db") }
            .any { NorroVelDatabase.named(context, it).attachments().pathReferences(path) > 0 }
        // This throws only when nothing references the file and the delete fails.
        if (!references && !file.delete()) error("附件记录已移除，文件清理失败")
    }
}

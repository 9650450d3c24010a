/*
 * Creates temporary capture files in a capture folder under the app cache and deletes them again,
 * refusing any path outside that folder. create returns both a FileProvider content URI, for other
 * apps to write to, and the absolute path, which is what delete later takes.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

internal object CaptureFiles {
    @Throws(IOException::class)
    fun create(context: Context, suffix: String): PendingCapture {
        require(suffix.matches(Regex("")))
        val directory = File(context.cacheDir, "capture").apply {
            // mkdirs returns false when the folder already exists, so isDirectory keeps that case
            // from failing.
            check(mkdirs() || isDirectory)
        }
        val file = File.createTempFile("capture-", suffix, directory)
        // getUriForFile throws unless a FileProvider with this authority covers the folder.
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return PendingCapture(uri, file.absolutePath)
    }

    fun delete(context: Context, path: String?): Boolean {
        // With no path there is nothing to delete, so it reports success.
        if (path.isNullOrBlank()) return true
        val root = File(context.cacheDir, "capture").canonicalFile
        // Canonical paths resolve dot segments and symlinks before the prefix check.
        val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return false
        // Only files inside the capture cache directory may be deleted.
        if (!file.path.startsWith(root.path + File.separator)) return false
        // A file that is already gone counts as deleted.
        return if (!file.exists()) true else file.delete()
    }
}

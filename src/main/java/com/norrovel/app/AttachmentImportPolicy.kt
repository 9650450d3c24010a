/*
 * Enforces the shared import size limit and turns a reported display name into a file name without
 * path separators or reserved characters.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy

object AttachmentImportPolicy {
    fun validateReportedSize(size: Long) {
        require(AttachmentPolicy.canImport(size)) { "附件不能超过 50 MB" }
    }

    fun safeFileName(name: String?, mimeType: String): String {
        // Null becomes empty, control characters and \ / : * ? " < > | become underscores, and
        // edge dots and spaces are stripped.
        val cleaned = (name.orEmpty()).trim()
            .replace(Regex("[\\u0000-\\u001F\\u007F\\\\/:*?\"<>|]"), "_")
            .trim('.', ' ')
            .take(120)
        // A name that cleans to blank, such as "..", gets the fixed base name with an extension
        // chosen from mimeType, so image/png yields jpg.
        return cleaned.ifBlank {
            "附件." + when {
                mimeType.startsWith("image/") -> "jpg"
                mimeType.startsWith("video/") -> "mp4"
                mimeType.startsWith("audio/") -> "m4a"
                mimeType == "application/pdf" -> "pdf"
                else -> "bin"
            }
        }
    }
}

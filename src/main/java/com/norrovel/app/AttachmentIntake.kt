/*
 * Builds a new NoteAttachment from a content URI by querying its display name and size, keeping
 * the defaults when the cursor is null or empty, and passing the name through
 * AttachmentImportPolicy.safeFileName.
 */
package com.norrovel.app

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.util.UUID

object AttachmentIntake {
    fun inspect(resolver: ContentResolver, noteId: String, uri: Uri): NoteAttachment {
        var name = "attachment"
        var size = 0L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) cursor.getString(nameIndex)?.let { name = it }
                // A null size keeps 0, and any negative value is clamped to -1, so -5 becomes -1.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex).coerceAtLeast(-1)
            }
        }
        // A missing type or one without a slash becomes application/octet-stream, which also gives
        // a blank name the bin extension.
        val type = resolver.getType(uri)?.takeIf { it.contains('/') } ?: "application/octet-stream"
        // localUri holds the source URI here, which localFile rejects unless it is a
        // file: URI inside the attachments folder.
        return NoteAttachment(
            id = "local-att-${UUID.randomUUID()}",
            noteId = noteId,
            fileName = AttachmentImportPolicy.safeFileName(name, type),
            mimeType = type,
            size = size,
            localUri = uri.toString(),
            state = "local",
        )
    }
}

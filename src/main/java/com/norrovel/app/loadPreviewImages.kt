/*
 * Gets the confirmed note's preview images from AttachmentPreview, by its id and HTML, as a string
 * map.
 */
package com.norrovel.app

import android.content.Context

suspend fun loadPreviewImages(
    context: Context,
    db: NorroVelDatabase,
    confirmed: NoteEntity,
): Map<String, String> {
    return AttachmentPreview.images(context, db, confirmed.id, html = confirmed.html)
}

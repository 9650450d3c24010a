/*
 * Hands the given body to AttachmentPreview.images as the html for the saved note id.
 */
package com.norrovel.app

import android.content.Context

suspend fun previewImages(
    context: Context,
    database: NorroVelDatabase,
    savedId: String,
    secret: String,
    body: String
): Map<String, String> = AttachmentPreview.images(context, database, savedId, secret, html = body)

/*
 * Builds a new NasAttachments and loads the inline images for this note's id and HTML.
 */
package com.norrovel.app

import android.content.Context

suspend fun loadInlineImagesOnNas(
    context: Context,
    db: NorroVelDatabase,
    id: String,
    html: String,
) {
    NasAttachments(context, db).loadInlineImages(
        id = id,
        html = html,
    )
}

/*
 * Creates a new EncryptedAttachments for the note and secret on every call, then hands it the html
 * for inline-image loading.
 */
package com.norrovel.app

import android.content.Context

internal suspend fun loadEncryptedInlineImages(
    context: Context,
    db: NorroVelDatabase,
    current: NoteEntity,
    secret: String,
    html: String,
) {
    EncryptedAttachments(context, db, current, secret).loadInlineImages(html)
}

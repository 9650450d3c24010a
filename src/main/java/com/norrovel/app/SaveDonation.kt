/*
 * Copies a bundled donation image into a caller-supplied content Uri. When published, it sets
 * is_pending to 0 and requires exactly one row to be updated.
 */
package com.norrovel.app

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import kotlin.io.copyTo
import kotlin.io.use

suspend fun Context.saveDonation(target: Uri, published: Boolean) {
    try {
        // A null stream becomes an IllegalStateException, which the catch handles.
        checkNotNull(contentResolver.openOutputStream(target)).use { output ->
            resources.openRawResource(R.drawable.wechat_donation).use { it.copyTo(output) }
        }
        if (published) {
            val committed = contentResolver.update(
                target,
                ContentValues().apply { put("is_pending", 0) },
                null,
                null
            )
            check(committed == 1)
        }
    } catch (failure: Exception) {
        // runCatching keeps a failed delete from replacing the original exception, which is
        // rethrown.
        if (published) contentResolver.runCatching { delete(target, null, null) }
        throw failure
    }
}

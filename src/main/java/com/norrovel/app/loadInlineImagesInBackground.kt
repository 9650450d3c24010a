/*
 * Runs the NAS inline-image load on the IO dispatcher and ignores its ordinary exceptions, so
 * image failures don't reach the caller.
 */
package com.norrovel.app

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadInlineImagesInBackground(
    context: Context,
    db: NorroVelDatabase,
    id: String,
    html: String,
) {
    try {
        withContext(Dispatchers.IO) {
            loadInlineImagesOnNas(context, db, id, html)
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (ignored: Exception) {
        // 忽略图片加载失败。
    }
}

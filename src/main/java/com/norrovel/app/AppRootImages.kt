/*
 * Loads image previews for a note's attachments away from the main thread and publishes them as
 * the state of a Compose produce-state scope. Each call passes the given attachment list, the note
 * id, the shared cache and the HTML to AttachmentPreview.images on the IO dispatcher.
 */
package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRootImages(
    private val scope: ProduceStateScope<Map<String, String>>,
    private val context: Context,
    private val database: NorroVelDatabase,
    private val id: String,
    private val cache: MutableMap<String, Pair<Int, String>>,
    private val html: String,
) {

    suspend operator fun invoke(list: List<AttachmentEntity>) {
        val resolved = runCatching {
            withContext(Dispatchers.IO) {
                AttachmentPreview.images(
                    context,
                    database,
                    id,
                    attachments = list,
                    cache = cache,
                    html = html,
                )
            }
        }.getOrElse { cause ->
            // Only ordinary exceptions fall back to an empty map; cancellation and errors propagate.
            if (cause is CancellationException || cause !is Exception) throw cause
            emptyMap()
        }
        // This runs after withContext returns, so the state is written back on the caller's
        // dispatcher. A failed load replaces any earlier previews with an empty map.
        scope.value = resolved
    }
}

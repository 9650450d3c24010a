package com.norrovel.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads decrypted image previews for an encrypted note.
 *
 * @param scope producer scope that receives the loaded preview map.
 * @param context app context passed to the preview loader.
 * @param db encrypted note database.
 * @param activeId active encrypted note id.
 * @param cache preview cache shared across loads.
 * @param keyPasswordState state containing the current attachment key password.
 * @param plaintextState state containing the current note plaintext.
 */
internal class EncryptedNoteImagesLoader(
    private val scope: ProduceStateScope<Map<String, String>>,
    private val context: Context,
    private val db: NorroVelDatabase,
    private val activeId: String,
    private val cache: MutableMap<String, Pair<Int, String>>,
    private val keyPasswordState: MutableState<String>,
    private val plaintextState: MutableState<String?>,
) {
    /**
     * Loads previews for the given image attachments on the IO dispatcher and publishes them to the scope.
     *
     * @param list current image attachment metadata.
     */
    suspend fun load(list: List<AttachmentEntity>) {
        // Key password and plaintext are read when the load runs, not when the loader is built, so
        // each load uses the latest state values.
        val images =
            withContext(Dispatchers.IO) {
                // Decryption and file reads stay on the IO dispatcher; the shared cache is passed
                // in so repeated loads can reuse previews already built.
                AttachmentPreview.images(
                    context = context,
                    db = db,
                    noteId = activeId,
                    password = keyPasswordState.value,
                    attachments = list,
                    cache = cache,
                    html = plaintextState.value,
                )
            }
        // Publishing happens after withContext returns, back on the caller's context, so the scope
        // receives the whole map at once.
        scope.value = images
    }
}

package com.norrovel.app

import android.content.Context
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.RemoteAttachmentMetadata
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

class NasAttachments(private val context: Context, private val db: NorroVelDatabase) {
    // Loads the inline images referenced by a note's HTML and downloads the attachments that are missing locally.
    suspend fun loadInlineImages(id: String, html: String) {
        // The remote read and merge run under the shared lock, but downloads happen after it is
        // released.
        val pending = NasOperations.mutex.withLock {
            val local = db.notes().get(id)
            // Only plain, synced notes whose stored HTML still equals the given HTML are
            // processed; otherwise nothing is queued.
            if (local?.html != html || EncryptedNoteBody.isEncrypted(html) || id.startsWith("nas-draft-")) return@withLock emptyList()
            val remote = detail(id)
            if (remote.optBoolean("encrypt") || NoteBodyParser.body(remote) != html) return@withLock emptyList()
            val images = AttachmentProtocol.parse(remote).filter { AttachmentPolicy.isImage(it.mime, it.name) }
            val sameNameImages = images.groupBy { it.name }
            images.filter {
                // A name-only match counts only when that name is unique among the images, so
                // duplicates must be matched some other way.
                AttachmentPreview.referencesImage(html, it, sameNameImages[it.name]?.size == 1)
            }.also { merge(id, remote) }
        }
        pending.forEach { attachment ->
            coroutineContext.ensureActive()
            val localNote = db.notes().get(id)
            // The note may have been edited while earlier downloads ran; once its HTML differs,
            // the whole loop stops rather than fetching images for stale content.
            if (localNote?.html != html) return
            val local = db.attachments().forNote(id).firstOrNull {
                runCatching { JSONObject(it.remoteRef ?: "").optString("file_id") == attachment.id }.getOrDefault(false)
            } ?: return@forEach
            if (AttachmentFiles.localFile(context, local.localRelativePath) == null) {
                // Cancellation is rethrown so the coroutine still stops; any other download
                // failure is swallowed so one bad attachment does not stop the remaining ones.
                try { download(local) } catch (ex: CancellationException) { throw ex } catch (_: Exception) {}
            }
        }
    }
}

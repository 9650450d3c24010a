package com.norrovel.app

import android.content.Context
import com.norrovel.shared.AttachmentPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The attachment transfer queue: one row per attachment and direction, id "<direction>:<attachment id>",
 * "queued" until a drain runs it, "running" while it runs, removed once it succeeds, and "blocked"
 * with the error message when it failed in a way that is not retried.
 */
object AttachmentTransferQueue {
    /**
     * The transfer job is scheduled even when the row was already queued or running, so every
     * enqueue ends with a scheduled run.
     */
    suspend fun enqueue(context: Context, db: NorroVelDatabase, attachment: AttachmentEntity, direction: String) {
        // Rejects anything but "upload" and "download".
        AttachmentPolicy.queuedState(direction)
        // One id per attachment and direction, so an upload and a download of the same attachment
        // are separate rows and never duplicate one another.
        val id = "$direction:${attachment.id}"
        // A transfer already queued or running is left as it is.
        if (db.transfers().get(id)?.state !in setOf("queued", "running")) {
            // Only a blocked row or no row is overwritten, with a new entity built from just the
            // id, attachment and direction.
            db.transfers().save(AttachmentTransferEntity(id, attachment.id, direction))
        }
        AttachmentTransferJob.schedule(context)
    }

    /** Queues an upload for each attachment the note's body links to that is not yet published. */
    suspend fun enqueueLinkedAttachments(context: Context, db: NorroVelDatabase, noteId: String) {
        val note = db.notes().get(noteId) ?: return
        AttachmentTransferPolicy.unpublishedLinked(note.html, db.attachments().forNote(noteId))
            .forEach { enqueue(context, db, it, "upload") }
    }

    /**
     * Runs the queued and running transfers one by one; returns true when one failed in a way worth
     * retrying later.
     */
    suspend fun drain(
        database: NorroVelDatabase,
        ensureCurrent: () -> Unit,
        process: suspend (AttachmentEntity, String) -> Unit,
    ): Boolean {
        var reschedule = false
        // Running rows are taken too: they were left by a run that ended before finishing them.
        for (task in database.transfers().all().filter { it.state in setOf("queued", "running") }) {
            ensureCurrent()
            val attachment = database.attachments().get(task.attachmentId)
            if (attachment == null) {
                // The attachment no longer exists, so its transfer is dropped instead of being run
                // or blocked.
                database.transfers().delete(task.id)
                continue
            }
            // Marked running before the work, so a run cut off mid-transfer leaves a row that the
            // next drain picks up.
            database.transfers().save(task.copy(state = "running"))
            try {
                process(attachment, task.direction)
                database.transfers().delete(task.id)
            } catch (cause: CancellationException) {
                // Cancellation puts the row back as it was before this run; NonCancellable lets
                // the save complete inside the cancelled coroutine.
                withContext(NonCancellable) { database.transfers().save(task) }
                throw cause
            } catch (cause: Exception) {
                // A run that is no longer current stops here and leaves the task queued.
                runCatching(ensureCurrent).exceptionOrNull()?.let {
                    database.transfers().save(task)
                    throw it
                }
                // The attachment's state is read again because process may have changed it.
                val retry = AttachmentTransferPolicy.retryable(cause, database.attachments().get(attachment.id)?.state)
                database.transfers().save(
                    task.copy(state = if (retry) "queued" else "blocked", attempts = task.attempts + 1, message = cause.message)
                )
                if (retry) reschedule = true
            }
        }
        return reschedule
    }
}

package com.norrovel.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

/**
 * Queues linked attachments of every note whose syncState is "clean", then drains the queue;
 * returns what drain returns. The caller's ensureCurrent runs before this file's own check.
 */
internal suspend fun SyncCenterViewModel.attachmentQueue(session: LiveSession, ensureCurrent: () -> Unit): Boolean {
    // Only clean notes are queued, so attachments of notes still waiting for upload stay out of
    // this pass.
    db.notes().all().filter { it.syncState == "clean" }.forEach {
        AttachmentTransferQueue.enqueueLinkedAttachments(getApplication(), db, it.id)
    }
    // Captures the calling job so later checks can tell whether this refresh was cancelled.
    val owner = currentCoroutineContext().job
    // Every NAS attachment call runs both checks, so a change part way through stops the next
    // transfer.
    val attachments = NasAttachments(getApplication(), db) { ensureCurrent(); checkCurrent(owner, this, session) }
    // The same checks run between queue items. The transfer direction picks upload or download.
    return AttachmentTransferQueue.drain(
        db,
        { ensureCurrent(); checkCurrent(owner, this, session) },
        { item, direction ->
            if (direction == "upload") attachments.upload(item) else attachments.download(item)
        }
    )
}

// Stops transfers once the job is cancelled, network use is disallowed, or the database or session changed.
private fun checkCurrent(owner: Job, model: SyncCenterViewModel, session: LiveSession) {
    // Cancellation is checked first, so a cancelled job throws CancellationException rather than
    // the state error.
    owner.ensureActive()
    // Identity comparison: a reopened database or a new session fails even if equal in content.
    check(
        PrivacyPreferences(model.getApplication()).networkAllowed() &&
            model.db === NorroVelDatabase.get(model.getApplication()) &&
            LiveConnection.session === session
    ) { "会话已变化" }
}

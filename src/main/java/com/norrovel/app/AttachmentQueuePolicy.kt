/*
 * Decides whether an attachment may be queued by its size and holds the per-file byte cap.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy

object AttachmentQueuePolicy {
    const val MAX_SINGLE_FILE_BYTES = 52_428_800L

    fun canQueue(attachment: NoteAttachment): Boolean =
        AttachmentPolicy.canImport(attachment.size)
}

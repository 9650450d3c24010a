/*
 * Wraps a flow of attachment lists so that each emitted list keeps only the rows AttachmentPolicy
 * treats as images by MIME type and name. Every collector starts its own collection of the
 * upstream flow.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImageAttachmentsFlow(
    private val upstream: Flow<List<AttachmentEntity>>,
) : Flow<List<AttachmentEntity>> {

    override suspend fun collect(collector: FlowCollector<List<AttachmentEntity>>) {
        upstream.collect { rows ->
            collector.emit(rows.filter { AttachmentPolicy.isImage(it.mimeType, it.name) })
        }
    }
}

package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Filters repository attachment flows down to image items for preview rendering.
 */
internal fun Flow<List<AttachmentEntity>>.imagesOnly(): Flow<List<AttachmentEntity>> =
    map { list -> list.filter { a -> AttachmentPolicy.isImage(a.mimeType, a.name) } }

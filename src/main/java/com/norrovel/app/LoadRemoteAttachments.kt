/*
 * Replaces the remote state's list with the service's listing, throwing IllegalStateException when
 * service is null.
 */
package com.norrovel.app

import androidx.compose.runtime.MutableState
import com.norrovel.shared.RemoteAttachmentMetadata

internal suspend fun loadRemoteAttachments(service: EncryptedAttachments?, remote: MutableState<List<RemoteAttachmentMetadata>>) {
    remote.value = checkNotNull(service).list()
}

package com.norrovel.app

import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/**
 * Tells an upload failure that came before any request reached the NAS (local checks, no route
 * to the host) from one whose outcome is unknown; only the former may restore the earlier state.
 */
object UploadRejection {
    /**
     * Subclasses match too, so a NumberFormatException counts as before submission. A read timeout
     * does not, since the request may have arrived.
     */
    fun beforeSubmission(e: Exception): Boolean =
        e is IllegalArgumentException || e is IllegalStateException || e is SecurityException ||
            e is ConnectException || e is UnknownHostException || e is SSLHandshakeException
}

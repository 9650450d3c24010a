/*
 * Holds a Uri together with a path string as one value.
 */
package com.norrovel.app

import android.net.Uri

internal data class PendingCapture(val uri: Uri, val path: String)

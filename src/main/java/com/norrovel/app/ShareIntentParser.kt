package com.norrovel.app

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

object ShareIntentParser {
    /** Reads an ACTION_SEND intent: its text (blank counts as none) and its stream; null when both are missing. */
    fun parse(intent: Intent?): SharePayload? {
        // Any other action returns null, ACTION_SEND_MULTIPLE included.
        if (intent?.action != Intent.ACTION_SEND) return null
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf(String::isNotBlank)
        // IntentCompat reads the typed extra the same way on every API level.
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            ?.toString()
        return if (text == null && uri == null) null else SharePayload(text, uri)
    }
}

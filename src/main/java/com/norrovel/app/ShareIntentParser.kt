package com.norrovel.app

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

object ShareIntentParser {
    /**
     * Reads an ACTION_SEND intent. Blank text counts as none, and only a content Uri is taken as
     * the stream, so a file path cannot make the app copy its own private files. Null when
     * nothing is left to import.
     */
    fun parse(intent: Intent?): SharePayload? {
        if (intent?.action != Intent.ACTION_SEND) return null
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf(String::isNotBlank)
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            ?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
            ?.toString()
        return if (text == null && uri == null) null else SharePayload(text, uri)
    }
}

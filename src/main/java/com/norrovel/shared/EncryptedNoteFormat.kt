package com.norrovel.shared

/**
 * Recognises the encrypted-note formats by their prefixes.
 */
object EncryptedNoteFormat {
    /** Local format prefix. */
    private const val LocalPrefix = "NorroVelEncrypted:1:"

    /** Whether [body] is in the local encrypted format. */
    fun isLocal(body: String): Boolean = body.startsWith(LocalPrefix)

    /**
     * Checked against the body with all whitespace removed, not the raw text.
     */
    private const val NasPrefix = "U2FsdGVkX1"

    /**
     * Whether a body is in the NAS-compatible format — OpenSSL
     * "Salted__" base64 starting with `U2FsdGVkX1`. Accepts the body
     * with or without whitespace/newlines. Empty/blank input is not
     * an encrypted body.
     *
     * A body whose prefix is near-miss (e.g. starts with "U2Fs" but
     * not exactly "U2FsdGVkX1") returns false.
     */
    fun isNasCompatible(body: String): Boolean {
        // Removing the whitespace first lets wrapped base64 still match, because line breaks may
        // fall inside the prefix. A blank body becomes empty and never matches.
        val stripped = body.filterNot { it.isWhitespace() }
        return stripped.startsWith(NasPrefix)
    }

    /**
     * Is [body] any encrypted form we recognise (local or NAS-compatible)?
     */
    fun isEncrypted(body: String): Boolean = isLocal(body) || isNasCompatible(body)
}

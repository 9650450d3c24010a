package com.norrovel.app

import androidx.compose.runtime.MutableState

/**
 * Closes the external-activity gate token held in [token] (an [ExternalActivityGate.Token] or
 * null) and clears it, so the note is no longer treated as away in another app.
 */
internal fun endExternal(token: MutableState<*>) {
    (token.value as? AutoCloseable)?.close()
    // A star-projected state cannot be assigned, so it is cast before being cleared.
    @Suppress("UNCHECKED_CAST")
    (token as MutableState<Any?>).value = null
}

/** Clears the pending external activity held in [activity], then ends its [token]. */
internal fun endExternal(activity: MutableState<*>, token: MutableState<*>) {
    @Suppress("UNCHECKED_CAST")
    (activity as MutableState<Any?>).value = null
    // The pending activity is cleared before the token is closed.
    endExternal(token)
}

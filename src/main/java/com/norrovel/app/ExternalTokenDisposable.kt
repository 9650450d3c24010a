/*
 * Compose effect result that passes its held state to endExternal when the effect is disposed.
 */
package com.norrovel.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal data class ExternalTokenDisposable(
    private val externalToken: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        endExternal(externalToken)
    }
}

/*
 * Hides any open note menu by setting the shared menu id back to null.
 */
package com.norrovel.shared

import androidx.compose.runtime.MutableState

internal class CloseNoteMenu(
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}

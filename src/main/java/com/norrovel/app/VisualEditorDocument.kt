/*
 * Builds the shared editor page for the chosen theme, with a fresh random UUID on each call.
 */
package com.norrovel.app

import com.norrovel.shared.VisualEditorDocument as SharedVisualEditorDocument
import java.util.UUID

internal object VisualEditorDocument {
    fun page(dark: Boolean): String =
        SharedVisualEditorDocument.page(dark, UUID.randomUUID().toString())
}

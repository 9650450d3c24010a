/*
 * Holds one shared composable that accepts a title and its change callback but renders nothing.
 */
package com.norrovel.shared

import androidx.compose.runtime.Composable

/**
 * 管理 Composable Lambda 单例
 */
object RichNoteEditorLambdas {
  internal val noTitleField: @Composable (String, (String) -> Unit) -> Unit =
    { _, _ -> }
}

package com.norrovel.shared

import androidx.compose.runtime.Composable

/**
 * 管理 Composable Lambda 单例
 */
object `ComposableSingletons$RichNoteEditorKt` {
  /**
   * Renders nothing and drops both the text and the change callback.
   */
  internal val `lambda$_344473112`: @Composable (String, (String) -> Unit) -> Unit =
    { _, _ -> }
}

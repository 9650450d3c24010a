/*
 * Holds shared unlock-panel composables: a relogin button label for RowScope slots and an empty
 * secondary-actions slot.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 管理 Composable Lambda 单例
 */
object UnlockPanelLambdas {
  internal val reloginButtonLabel: @Composable RowScope.() -> Unit =
    {
      Text(text = "重新登录群晖")
    }

  internal val noSecondaryActions: @Composable () -> Unit = {
  }
}

/*
 * Keeps the preview's search-bar icons and a no-op back handler as composable lambdas, each
 * created once in object vals. The close, previous-match and next-match icons carry content
 * descriptions, while the search icon does not.
 */
package com.norrovel.shared

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * 管理 Composable Lambda 单例
 */
object SearchablePreviewLambdas {
  /**
   * Accepts a flag and a callback and ignores both, so no back handling is installed.
   */
  internal val noBackHandler: @Composable (Boolean, () -> Unit) -> Unit = { _, _ ->
  }

  /**
   * A null description leaves this icon without a spoken label for accessibility services.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Search, contentDescription = null,
    )
  }

  internal val closeFindIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close,
      contentDescription = "关闭正文查找",
    )
  }

  internal val previousMatchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.KeyboardArrowUp,
      contentDescription = "上一个匹配",
    )
  }

  internal val nextMatchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.KeyboardArrowDown,
      contentDescription = "下一个匹配",
    )
  }
}

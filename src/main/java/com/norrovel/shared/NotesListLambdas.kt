/*
 * Keeps the notes list's icons, labels and a no-op back handler as composable lambdas in object
 * vals, so each is created once and every caller gets the same instance. Icons come from
 * LibraryIcons, FormattingIcons and Material's Close icon, and only some of them carry a content
 * description.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 管理 Composable Lambda 单例
 */
object NotesListLambdas {
  /**
   * Ignores both its flag and its callback, so passing it where a back-handler slot is expected
   * installs no back handling.
   */
  internal val noBackHandler: @Composable (Boolean, () -> Unit) -> Unit = { _, _ ->
  }

  internal val addNoteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = LibraryIcons.add, contentDescription = null,
    )
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = LibraryIcons.settings, contentDescription = "设置",
    )
  }

  internal val sortIcon: @Composable () -> Unit = {
    Icon(
      imageVector = FormattingIcons.sort, contentDescription = "笔记排序",
    )
  }

  /**
   * Padding of 7dp on each side of an 18dp icon gives a 32dp footprint.
   */
  internal val noteCardIcon: @Composable () -> Unit = {
    Icon(
      imageVector = LibraryIcons.description,
      contentDescription = null,
      modifier = Modifier
        .padding(7.dp)
        .size(18.dp),
    )
  }

  internal val noteMenuIcon: @Composable () -> Unit = {
    Icon(
      imageVector = LibraryIcons.moreVert, contentDescription = "笔记操作",
      modifier = Modifier.size(18.dp),
    )
  }

  internal val dismissSyncMessageIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Close, contentDescription = "关闭同步结果提示",
      modifier = Modifier.size(16.dp),
    )
  }

  /**
   * The RowScope receiver lets this label fill slots whose content runs in a Row scope, such as a
   * button's content.
   */
  internal val dismissSyncMessageButtonLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "知道了", fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
}

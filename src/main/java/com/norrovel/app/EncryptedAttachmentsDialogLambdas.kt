/*
 * Supplies constant Chinese labels as composable lambdas for an attachments dialog. Button labels
 * have a RowScope receiver to fit a Material3 Button content slot, and the password field label
 * has none to fit a text field label slot. Each lambda emits one Text, keeps no state and can be
 * used in any order.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EncryptedAttachmentsDialogLambdas {
    /**
     * This label, the remote delete label and the confirm delete label show the same text but are
     * separate values, so changing one leaves the other two as they are.
     */
    internal val deleteLocalButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    internal val exportPlainTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "导出明文",
        )
    }

    internal val deleteRemoteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    internal val downloadEncryptedButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "下载并加密缓存",
        )
    }

    internal val refreshNasAttachmentsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "刷新 NAS 附件",
        )
    }

    internal val importLocalAttachmentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "导入本机附件",
        )
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    internal val notePasswordFieldLabel: @Composable () -> Unit = {
        Text(
            text = "笔记密码",
        )
    }

    internal val verifyAndChooseLocationButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "验证并选择保存位置",
        )
    }
}

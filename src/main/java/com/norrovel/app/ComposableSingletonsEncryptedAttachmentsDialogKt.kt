package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$EncryptedAttachmentsDialogKt` {
    /**
     * The three delete labels are separate instances with identical text; changing one does not
     * change the others.
     */
    internal val `lambda$-1699070244`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    internal val `lambda$146581911`: @Composable RowScope.() -> Unit = {
        Text(
            text = "导出明文",
        )
    }

    internal val `lambda$-2134656252`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    internal val `lambda$1917622655`: @Composable RowScope.() -> Unit = {
        Text(
            text = "下载并加密缓存",
        )
    }

    internal val `lambda$1731648619`: @Composable RowScope.() -> Unit = {
        Text(
            text = "刷新 NAS 附件",
        )
    }

    internal val `lambda$35903545`: @Composable RowScope.() -> Unit = {
        Text(
            text = "导入本机附件",
        )
    }

    internal val `lambda$1286757627`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
        )
    }

    internal val `lambda$1286921721`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
        )
    }

    /**
     * Shown as a field label for the note password.
     */
    internal val `lambda$-1561812897`: @Composable () -> Unit = {
        Text(
            text = "笔记密码",
        )
    }

    internal val `lambda$1623385520`: @Composable RowScope.() -> Unit = {
        Text(
            text = "验证并选择保存位置",
        )
    }
}

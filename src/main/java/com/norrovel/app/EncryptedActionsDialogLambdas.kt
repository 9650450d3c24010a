/*
 * Holds fixed Chinese labels as composable lambdas for a dialog's password fields and buttons;
 * field labels take no receiver, while button labels take a RowScope receiver, which suits a
 * Material3 Button content slot.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object EncryptedActionsDialogLambdas {
    /**
     * The text states a 4 to 10 length range, but this lambda only displays it, so the limit must
     * be checked where the password is validated.
     */
    internal val newPasswordFieldLabel: @Composable () -> Unit = {
        Text(
            text = "新密码（4–10 位）",
        )
    }

    internal val repeatPasswordFieldLabel: @Composable () -> Unit = {
        Text(
            text = "再次输入新密码",
        )
    }

    internal val sharePlainTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "分享明文",
        )
    }

    internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
        )
    }
}

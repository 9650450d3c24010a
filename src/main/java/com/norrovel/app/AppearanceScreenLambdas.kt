/*
 * Supplies cancel and done captions as RowScope lambdas for button content slots, each created
 * once with the object and then reused.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 外观设置界面中按钮文字的可组合 lambda。
 */
internal object AppearanceScreenLambdas {
    internal val cancelOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    internal val doneOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("完成")
    }
}

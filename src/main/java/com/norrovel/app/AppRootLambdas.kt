/*
 * Holds composable lambdas reused by the app root: a spinner for dialog column content, button
 * captions, and a loading panel that loadingSurface builds from loadingContent. Each lambda is
 * created once with the object, so every caller gets the same instance.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * [AppRoot] 中使用的可组合 lambda：对话框进度、按钮文字与加载提示。
 */
internal object AppRootLambdas {
    /**
     * The ColumnScope receiver lets this lambda fill content slots typed as column content.
     */
    internal val dialogProgressContent: @Composable ColumnScope.() -> Unit = {
        CircularProgressIndicator()
    }
    /**
     * The RowScope receiver matches button content slots.
     */
    internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
    /**
     * Stacks the spinner above the message and centers both horizontally inside 24 dp of padding.
     */
    internal val loadingContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text("正在读取 NAS 最新笔记…")
        }
    }
    /**
     * Reuses loadingContent as the Surface body, so edits to the spinner or message also show up
     * in this rounded panel.
     */
    internal val loadingSurface: @Composable () -> Unit = {
        Surface(
            shape = RoundedCornerShape(20.dp),
            content = loadingContent,
        )
    }
    internal val gotItButtonLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }
}

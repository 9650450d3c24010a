/*
 * Holds fixed-text composable lambdas for two confirmation prompts, cache clearing and orphan
 * clearing. Each prompt has a column-scoped message body and row-scoped cancel and confirm labels.
 * Every value is built once when the object initializes, so each read returns the same lambda
 * instance.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CacheSettingsPanelLambdas {
    /**
     * The ColumnScope receiver means this body can only be invoked inside a column layout scope,
     * unlike the button labels, which need a RowScope.
     */
    internal val clearCacheMessage: @Composable ColumnScope.() -> Unit = {
        Text("\u5c06\u79fb\u9664\u53ef\u91cd\u65b0\u4e0b\u8f7d\u7684 NAS \u9644\u4ef6\u7f13\u5b58\u53ca\u8d85\u8fc7\u4e00\u5929\u7684\u65e0\u5f15\u7528\u4e0b\u8f7d\u6587\u4ef6\u3002\u6e05\u7406\u540e\u79bb\u7ebf\u65f6\u65e0\u6cd5\u6253\u5f00\u8fd9\u4e9b\u9644\u4ef6\uff0c\u7fa4\u6656\u539f\u6587\u4ef6\u4fdd\u7559\u3002")
    }

    /**
     * Carries the same escaped string as clearOrphansCancelButtonLabel, yet each is its own instance. Editing
     * one does not change the other.
     */
    internal val clearCacheCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Carries the same escaped string as clearOrphansConfirmButtonLabel but is a separate
     * instance, so either label can change without affecting the other.
     */
    internal val clearCacheConfirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7406")
    }

    /**
     * A second column-scoped body, separate from clearCacheMessage.
     */
    internal val clearOrphansMessage: @Composable ColumnScope.() -> Unit = {
        Text("\u5220\u9664\u8d85\u8fc7\u4e00\u5929\u4e14\u672a\u88ab\u4efb\u4f55\u8d26\u53f7\u6216\u672c\u5730\u7b14\u8bb0\u5f15\u7528\u7684\u5386\u53f2\u5bfc\u5165\u6587\u4ef6\uff0c\u5305\u62ec\u56fe\u7247\u3001\u5f55\u97f3\u7b49\u3002\u4ecd\u88ab\u5f15\u7528\u7684\u9644\u4ef6\u548c\u6700\u8fd1\u5bfc\u5165\u7684\u6587\u4ef6\u4f1a\u4fdd\u7559\u3002\u6b64\u64cd\u4f5c\u4e0d\u80fd\u64a4\u9500\u3002")
    }

    internal val clearOrphansCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
     * children in a row.
     */
    internal val clearOrphansConfirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7406")
    }
}

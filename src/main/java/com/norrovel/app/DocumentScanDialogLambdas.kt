package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Two row-scoped labels. cancelButtonLabel repeats a string also used in the cache panel object.
 */
object DocumentScanDialogLambdas {
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Row-scoped for a dialog button slot, and shared by every composition that shows it.
     */
    internal val finishScanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210\u626b\u63cf")
    }
}

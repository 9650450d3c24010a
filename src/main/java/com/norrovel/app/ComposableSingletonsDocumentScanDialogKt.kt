package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Two row-scoped labels. The one at 62 repeats a string also used in the cache panel object.
 */
object ComposableSingletonsDocumentScanDialogKt {
    internal val `lambda$-1675884219`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val `lambda$458817799`: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210\u626b\u63cf")
    }
}

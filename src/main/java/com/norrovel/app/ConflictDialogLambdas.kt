/*
 * Holds three row-scoped composable button labels, one for each conflict choice: keep both, keep
 * local or keep server. Each label is created once when the object initializes.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ConflictDialogLambdas {
    internal val keepBothButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u521b\u5efa\u526f\u672c\uff0c\u4fdd\u7559\u53cc\u65b9")
    }

    internal val keepLocalButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u7559\u672c\u5730")
    }

    internal val keepServerButtonLabel: @Composable RowScope.() -> Unit = {
        Text("\u4fdd\u7559\u670d\u52a1\u5668")
    }
}

/*
 * Provides three reusable dialog slots as composable lambdas: a column body with a spinner and a
 * waiting message, an empty action row, and a single acknowledgement label. Each is built once, on
 * first access of the object, and shared by every caller.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared dialog content slots. Keys and the untracked flag follow the same rules as in AttachmentPanelLambdas.
 */
object BrightDialogLambdas {
/**
 * A Row centres a 24 dp spinner with a 2 dp stroke vertically beside the message, with 16 dp
 * between them.
 */
internal val confirmingProgressContent: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
1318935973,
false,
@Composable { _: ColumnScope ->
    Row(
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.spacedBy(16.dp),
) {
        CircularProgressIndicator(
modifier = Modifier.size(24.dp),
strokeWidth = 2.dp,
)
        // The color is read from MaterialTheme during composition, so the message follows the
        // active colour scheme.
        Text(
"请稍候，正在确认操作结果。",
color = MaterialTheme.colorScheme.onSurfaceVariant,
)
    }
},
) as (@Composable ColumnScope.() -> Unit)

/**
 * Draws nothing. It lets a caller fill a required RowScope slot without adding any content.
 */
internal val emptyActions: @Composable RowScope.() -> Unit = composableLambdaInstance(
1551101676,
false,
@Composable { _: RowScope -> },
) as (@Composable RowScope.() -> Unit)

internal val gotItButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
-935823367,
false,
@Composable { _: RowScope ->
    Text("知道了")
},
) as (@Composable RowScope.() -> Unit)
}

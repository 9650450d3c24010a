/*
 * Builds a shared modal card dialog in Compose and a status dialog on top of it. BrightDialog
 * hosts a full-width Dialog that centres a width-capped card. The card holds a header row (tinted
 * icon badge, title, optional close button), a scrolling body slot whose height follows the
 * keyboard, and an actions row slot. OperationDialog reads the caller's busy flag and optional
 * OperationNotice and shows either a blocking progress card, a result card, or nothing.
 */
package com.norrovel.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The caller supplies the content for body and actions; dismissible controls back press, outside
 * taps and the close button together, and each of them calls onDismiss.
 */
@Composable
fun BrightDialog(
    title: String,
    icon: ImageVector,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    dismissible: Boolean = true,
    body: @Composable ColumnScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Turning off the platform default width lets the Box below span the window, so the 292dp cap
    // on the card decides its width instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
            usePlatformDefaultWidth = false
        )
    ) {
        val density = LocalDensity.current
        // The IME inset comes back in pixels and is converted to dp so it can be subtracted from
        // the container height.
        val keyboardBottom = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        // Example: an 800dp container with no keyboard gives 800 - 0 - 260 = 540, clamped down to
        // 240dp; a 400dp keyboard gives 140dp, kept as is; a 480dp keyboard gives 60, raised to
        // the 64dp floor.
        val containerHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
        // Body height shrinks with the keyboard so the header and actions stay on screen
        val maxBodyHeight = (containerHeight - keyboardBottom - 260.dp).coerceIn(64.dp, 240.dp)

        // imePadding pads the bottom by the keyboard height, so the card is centred in the space
        // left above the keyboard.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                modifier = Modifier
                    .widthIn(max = 292.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = colors.surface,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
                border = BorderStroke(0.5.dp, colors.outlineVariant)
            ) {
                // The outer scroll lets the whole card scroll when the header, the capped body and
                // the actions still exceed the space available.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The badge uses the error container colours when destructive is set and
                        // the primary container colours otherwise, with the icon tint following
                        // the same switch.
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = if (destructive) colors.errorContainer else colors.primaryContainer
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.padding(7.dp).size(18.dp),
                                tint = if (destructive) colors.onErrorContainer else colors.onPrimaryContainer
                            )
                        }
                        // The weight makes the title take the width left over, so the close button
                        // stays at the end and a long title wraps instead of pushing it off the
                        // row.
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            fontSize = 15.sp,
                            lineHeight = 21.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // With dismissible false there is no close button, and back press and
                        // outside taps are also disabled, so the caller must remove the dialog
                        // itself.
                        if (dismissible) {
                            IconButton(onClick = onDismiss) {
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = "关闭弹窗",
                                    modifier = Modifier.size(18.dp),
                                    tint = colors.onSurfaceVariant
                                )
                            }
                        }
                    }
                    // Body Text that does not set its own style picks up bodyMedium from here.
                    ProvideTextStyle(value = MaterialTheme.typography.bodyMedium) {
                        // The height cap comes before verticalScroll, so the body gets its own
                        // scroll once its content exceeds maxBodyHeight, inside the outer card
                        // scroll.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxBodyHeight)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            content = body
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        content = actions
                    )
                }
            }
        }
    }
}

/**
 * Renders nothing when busy is false and notice is null.
 */
@Composable
fun OperationDialog(
    notice: OperationNotice?,
    busy: Boolean,
    onDismiss: () -> Unit
) {
    // Busy takes priority over any notice. The no-op onDismiss and the non-dismissible flag leave
    // the user no way to close this card, so it stays until the caller clears busy.
    if (busy) {
        BrightDialog(
            title = "正在处理",
            icon = Icons.Outlined.CloudUpload,
            onDismiss = {},
            dismissible = false,
            body = {
                Text(
                    "请稍候，应用正在完成当前操作。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            actions = {}
        )
        // Returning here stops a pending notice from opening a second dialog while the work is
        // still running.
        return
    }

    notice?.let {
        // The successful flag selects the title and icon, and also sets destructive styling for
        // failures.
        BrightDialog(
            title = if (it.successful) "操作成功" else "操作未完成",
            icon = if (it.successful) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
            onDismiss = onDismiss,
            destructive = !it.successful,
            body = {
                Text(
                    text = it.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            actions = {
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                ) {
                    // This button, the header close icon, back press and outside taps all call the
                    // caller's onDismiss, because dismissible keeps its default of true here.
                    Text("我知道了")
                }
            }
        )
    }
}

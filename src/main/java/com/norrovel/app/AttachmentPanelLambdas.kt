/*
 * Holds ten fixed button labels for the attachment panel as prebuilt composable lambdas. Each
 * wraps a single Text and takes a RowScope receiver, so a caller can pass it directly as a
 * button's content slot. Every entry is built once, when the object is first accessed, and the
 * same instance is then reused by all callers.
 */
package com.norrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object AttachmentPanelLambdas {
/**
 * composableLambdaInstance takes a key, a tracked flag (false here) and the body. The body takes
 * the RowScope as an ignored parameter, and the cast gives it back the RowScope.() -> Unit
 * receiver form; at runtime both are the same function type.
 */
internal val downloadButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
232341742,
false,
@Composable { _: RowScope ->
    Text("下载")
},
) as (@Composable RowScope.() -> Unit)

internal val cancelTransferButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
585117729,
false,
@Composable { _: RowScope ->
    Text("取消传输")
},
) as (@Composable RowScope.() -> Unit)

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
906098530,
false,
@Composable { _: RowScope ->
    Text("删除")
},
) as (@Composable RowScope.() -> Unit)

internal val refreshNasAttachmentsButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
1226596867,
false,
@Composable { _: RowScope ->
    Text("刷新 NAS 附件")
},
) as (@Composable RowScope.() -> Unit)

internal val takePhotoButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
1119140445,
false,
@Composable { _: RowScope ->
    Text("拍照")
},
) as (@Composable RowScope.() -> Unit)

/**
 * Keys are plain Int values, so a negative one is as valid as a positive one.
 */
internal val recordVideoButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
-1645200634,
false,
@Composable { _: RowScope ->
    Text("录像")
},
) as (@Composable RowScope.() -> Unit)

internal val recordAudioButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
-1988084443,
false,
@Composable { _: RowScope ->
    Text("录音")
},
) as (@Composable RowScope.() -> Unit)

internal val pickFileButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
1351785092,
false,
@Composable { _: RowScope ->
    Text("选择图片或文件")
},
) as (@Composable RowScope.() -> Unit)

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
1243502698,
false,
@Composable { _: RowScope ->
    Text("取消")
},
) as (@Composable RowScope.() -> Unit)

/**
 * Shows the same text as deleteButtonLabel but is a separate instance with its own key, so the two
 * labels can be used in different places independently.
 */
internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
-415167572,
false,
@Composable { _: RowScope ->
    Text("删除")
},
) as (@Composable RowScope.() -> Unit)
}

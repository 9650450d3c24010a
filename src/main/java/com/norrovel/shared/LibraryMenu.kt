/*
 * Fills a column with the action entries for one library note, each entry handing the shared
 * onAction callback, the note and the menu state to its own action helper. Which entries appear
 * depends on the note's encrypted, readOnly and syncState values and on the nas flag. While busy
 * is true, every entry except favorite and info is disabled.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.LibraryMenu(
    note: LibraryNote,
    onAction: (String, String) -> Unit,
    busy: Boolean,
    nas: Boolean,
    menu: MutableState<String?>
) {
    LibraryMenuItem(
        LibraryIcons.star,
        if (note.favorite) "取消收藏" else "收藏",
        compact = true,
        action = { favoriteAction(onAction, note, menu) }
    )
    // Encryption is offered only for notes that are neither already encrypted nor read-only.
    if (!note.encrypted && !note.readOnly) {
        LibraryMenuItem(
            LibraryIcons.lock,
            "加密笔记",
            enabled = !busy,
            compact = true,
            action = { encryptAction(onAction, note, menu) }
        )
    }
    // The nas flag chooses between copying to local and uploading to NAS; upload is also disabled
    // for encrypted notes.
    if (nas) {
        LibraryMenuItem(
            LibraryIcons.copy,
            "复制到本地",
            enabled = !busy,
            compact = true,
            action = { copyAction(onAction, note, menu) }
        )
    } else {
        LibraryMenuItem(
            LibraryIcons.upload,
            "上传到 NAS",
            enabled = !busy && !note.encrypted,
            compact = true,
            action = { uploadToNasAction(onAction, note, menu) }
        )
    }
    // For encrypted notes the label itself explains why sharing is disabled.
    LibraryMenuItem(
        LibraryIcons.share,
        if (note.encrypted) "加密笔记暂不支持分享" else "分享正文",
        enabled = !busy && !note.encrypted,
        compact = true,
        action = { shareAction(onAction, note, menu) }
    )
    LibraryMenuItem(
        LibraryIcons.email,
        "通过邮件发送",
        enabled = !busy && !note.encrypted,
        compact = true,
        action = { emailAction(onAction, note, menu) }
    )
    LibraryMenuItem(
        LibraryIcons.folder,
        "移动到记事本",
        enabled = !busy && !note.readOnly,
        compact = true,
        action = { moveAction(onAction, note, menu) }
    )
    // Conflict handling appears only when syncState equals "conflict" and nas is true.
    if (note.syncState == "conflict" && nas) {
        LibraryMenuItem(
            LibraryIcons.conflict,
            "处理同步冲突",
            enabled = !busy && !note.readOnly,
            compact = true,
            action = { resolveConflictAction(onAction, note, menu) }
        )
    }
    LibraryMenuItem(
        LibraryIcons.info,
        "笔记信息",
        compact = true,
        action = { infoAction(onAction, note, menu) }
    )
    // Retry appears for nas notes whose syncState is none of the three listed values, so a
    // "conflict" note shows both this entry and the conflict entry above.
    if (nas && note.syncState !in setOf("clean", "remoteUnavailable", "remoteRemoved")) {
        LibraryMenuItem(
            LibraryIcons.upload,
            "上传 / 重试保存",
            enabled = !busy && !note.readOnly,
            compact = true,
            action = { retryUploadAction(onAction, note, menu) }
        )
    }
    // Delete is drawn as a danger entry and is enabled only when not busy and note.canDelete is
    // true.
    LibraryMenuItem(
        LibraryIcons.delete,
        "删除",
        enabled = !busy && note.canDelete,
        danger = true,
        compact = true,
        action = { deleteAction(onAction, note, menu) }
    )
}

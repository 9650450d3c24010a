/*
 * Lists the formatting and insertion actions the editor can apply.
 */
package com.norrovel.shared

enum class EditorCommand {
    BOLD, ITALIC, UNDERLINE, STRIKE,
    BULLET_LIST, NUMBERED_LIST, CHECKLIST, QUOTE, CODE, LINK,
    TABLE, IMAGE, ATTACHMENT
}

/*
 * Lists the kinds of content the editor can insert into a note.
 */
package com.norrovel.shared

enum class EditorInsert {
    IMAGE, CAMERA, SCAN, CHECKLIST, TABLE, HIGHLIGHT_BLOCK, CODE_BLOCK,
    FILE, VIDEO, AUDIO
}

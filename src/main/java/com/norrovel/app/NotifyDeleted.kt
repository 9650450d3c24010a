/*
 * Hands the current note to the deletion callback on the caller's thread.
 */
package com.norrovel.app

fun notifyDeleted(onDeleted: (NoteEntity) -> Unit, current: NoteEntity) {
    onDeleted(current)
}

/*
 * Passes the note returned by a finished transaction to the deletion callback.
 */
package com.norrovel.app

fun notifyDeletedAfterTransaction(onDeleted: (NoteEntity) -> Unit, current: NoteEntity) {
    onDeleted(current)
}

package com.norrovel.shared

/**
 * Example: a phone note in state "remoteRemoved" stays writable, because remote is false.
 */
object NoteAccessPolicy {
    /**
     * A NAS note is read-only when the note or its notebook is shared read-only, or when the NAS
     * no longer holds it; phone notes are always writable.
     */
    fun readOnly(remote: Boolean, syncState: String, noteReadOnly: Boolean, notebookReadOnly: Boolean): Boolean =
        remote && (noteReadOnly || notebookReadOnly || syncState == "remoteRemoved")
}

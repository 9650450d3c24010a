/*
 * Remote access to notes and notebooks, with default limits for paged listing.
 */
package com.norrovel.app

interface NoteStationGateway {
    fun allNotes(parentId: String? = null, pageSize: Int = 100, maxPages: Int = 100): List<RemoteNote>

    fun note(id: String): RemoteNote

    fun notebooks(): List<RemoteNotebook>
}

package com.norrovel.app

/**
 * Closed set of app-level events, so a when over them must handle every case.
 */
sealed interface RuntimeEvent {
    data object Connected : RuntimeEvent
    data object Logout : RuntimeEvent
    data object OpenLibrary : RuntimeEvent
    data object OpenSearch : RuntimeEvent
    data object OpenSettings : RuntimeEvent
    data object SyncRequested : RuntimeEvent
    data object SyncFinished : RuntimeEvent
    /**
     * The only event that carries data: the id of the note to open.
     */
    data class OpenNote(val id: String) : RuntimeEvent

    companion object {
        val LIBRARY: RuntimeEvent = OpenLibrary
    }
}

/** The screen helpers' name for the events that move between routes. */
typealias Screen = RuntimeEvent

/*
 * A pure reducer in which each event yields a changed copy of the given state, leaving the fields
 * it does not name as they were.
 */
package com.norrovel.app

object NorroVelRuntime {
    fun reduce(state: NorroVelRuntimeState, event: RuntimeEvent): NorroVelRuntimeState =
        when (event) {
            RuntimeEvent.Connected -> state.copy(route = AppRoute.Sync, connected = true, message = null)
            RuntimeEvent.SyncRequested -> state.copy(syncing = true, message = null)
            // Finishing a sync returns to the library but keeps any message.
            RuntimeEvent.SyncFinished -> state.copy(route = AppRoute.Library, syncing = false)
            RuntimeEvent.OpenLibrary -> state.copy(route = AppRoute.Library)
            RuntimeEvent.OpenSearch -> state.copy(route = AppRoute.Search)
            RuntimeEvent.OpenSettings -> state.copy(route = AppRoute.Settings)
            is RuntimeEvent.OpenNote -> state.copy(route = AppRoute.Editor(event.id), selectedNoteId = event.id)
            // Logout discards everything, including the selected note, by returning the default
            // state.
            RuntimeEvent.Logout -> NorroVelRuntimeState()
        }
}

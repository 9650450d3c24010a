/*
 * Immutable app status whose defaults mean a disconnected session on the connect screen.
 */
package com.norrovel.app

data class NorroVelRuntimeState(
    val route: AppRoute = AppRoute.Connect,
    val connected: Boolean = false,
    val syncing: Boolean = false,
    val selectedNoteId: String? = null,
    val message: String? = null
)

/*
 * Lists the app's navigation destinations; only the editor route carries data, the id of the note
 * to open.
 */
package com.norrovel.app

sealed interface AppRoute {
    data object Connect : AppRoute
    data object Library : AppRoute
    data object Sync : AppRoute
    data object Search : AppRoute
    data object Settings : AppRoute
    data class Editor(val noteId: String) : AppRoute
}

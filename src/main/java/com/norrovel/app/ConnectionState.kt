/*
 * Connection states: idle, connecting, ready with a note API count, or failed.
 */
package com.norrovel.app

sealed interface ConnectionState {
    data object Idle : ConnectionState
    data object Connecting : ConnectionState
    data class Ready(val noteApis: Int) : ConnectionState
    data class Failed(val safeMessage: String) : ConnectionState
}

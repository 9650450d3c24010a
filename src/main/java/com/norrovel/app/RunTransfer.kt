/*
 * Runs a wrapped suspending block when invoked; the scope argument is not passed to it.
 */
package com.norrovel.app

import kotlinx.coroutines.CoroutineScope

private data class RunTransfer(private val block: suspend () -> Unit) {
    suspend operator fun invoke(scope: CoroutineScope): Unit = block()
}

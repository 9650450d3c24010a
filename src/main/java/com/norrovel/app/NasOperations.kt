/*
 * Provides one process-wide coroutine Mutex shared by whoever locks it.
 */
package com.norrovel.app

import kotlinx.coroutines.sync.Mutex

object NasOperations {
    val mutex = Mutex()
}

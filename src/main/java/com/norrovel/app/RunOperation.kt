/*
 * Simply invokes the given suspend operation and returns its result.
 */
package com.norrovel.app

internal suspend fun runOperation(operation: suspend () -> Unit) = operation()

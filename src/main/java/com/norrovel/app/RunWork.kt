/*
 * Runs the given suspending block in the caller's coroutine and returns when it finishes.
 */
package com.norrovel.app

private suspend fun runWork(work: suspend () -> Unit) = work()

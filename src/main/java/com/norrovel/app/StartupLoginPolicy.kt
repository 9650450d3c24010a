/*
 * Pure helpers deciding startup login timing and unlock need.
 */
package com.norrovel.app

object StartupLoginPolicy {
    const val SUCCESS_TRANSITION_MILLIS = 800L

    fun remainingSuccessTransition(
        startedAt: Long,
        now: Long,
    ): Long {
        val elapsed = now - startedAt
        // E.g. 300 ms elapsed leaves 500; a clock going backwards still caps at 800.
        return (SUCCESS_TRANSITION_MILLIS - elapsed).coerceIn(0L, SUCCESS_TRANSITION_MILLIS)
    }

    fun needsUnlock(networkAllowed: Boolean, hasSavedSession: Boolean): Boolean =
        networkAllowed && hasSavedSession
}

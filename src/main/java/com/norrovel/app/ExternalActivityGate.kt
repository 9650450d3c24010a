/*
 * Tracks external activity in progress: `begin` increments a lock-guarded counter and returns a
 * `Token` whose first `close` decrements it; `active` reports any open token.
 */
package com.norrovel.app

object ExternalActivityGate {
    class Token internal constructor() : AutoCloseable {
        private var closed = false
        override fun close() {
            synchronized(lock) {
                if (!closed) {
                    closed = true
                    activeCount = (activeCount - 1).coerceAtLeast(0)
                }
            }
        }
    }

    private val lock = Any()
    private var activeCount = 0

    fun begin(): Token {
        synchronized(lock) { activeCount += 1 }
        return Token()
    }

    val active: Boolean get() = synchronized(lock) { activeCount > 0 }

    internal fun resetForTest() {
        synchronized(lock) { activeCount = 0 }
    }
}

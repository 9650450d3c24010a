package com.norrovel.app

/**
 * Always-disabled gate; [requireEnabled] always throws.
 */
internal object RemoteMutationGate {
    /**
     * Constant false.
     */
    const val ENABLED = false

    /**
     * Throws on every call, so no code after it runs.
     */
    fun requireEnabled(): Nothing {
        error("Legacy preview gate is not a runtime write path")
    }
}

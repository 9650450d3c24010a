package com.norrovel.app

/**
 * Memory-only holder for the authenticated client, discovered APIs and session.
 */
internal object LiveConnection {
    @Volatile var client: DsmClient? = null
    @Volatile var apis: Map<String, DiscoveredApi>? = null
    @Volatile var session: LiveSession? = null
    /**
     * Drops all three together so a later caller never sees a client without its session.
     */
    fun clear() { client = null; apis = null; session = null }
}

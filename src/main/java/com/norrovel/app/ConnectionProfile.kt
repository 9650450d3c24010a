/*
 * Checks user input as an HTTPS DSM origin and reduces it to scheme, host and optional port.
 */
package com.norrovel.app

import java.net.URI

data class ConnectionProfile(val baseUrl: String) {
    companion object {
        fun parse(input: String): ConnectionProfile {
            val candidate = input.trim().trimEnd(*charArrayOf())
            // URI throws URISyntaxException on malformed input; each require throws
            // IllegalArgumentException.
            val uri = URI(candidate)
            require(uri.scheme.equals("https", ignoreCase = true)) { "HTTPS required" }
            require(!uri.host.isNullOrBlank()) { "Host required" }
            require(uri.userInfo == null) { "Credentials must not be embedded in URL" }
            require(uri.query == null && uri.fragment == null) { "Query/fragment not allowed" }
            val path = uri.path.orEmpty().trimEnd(*charArrayOf())
            require(path.isEmpty() || path == "/") { "Enter DSM origin only, without /webapi path" }
            val port = if (uri.port == -1) "" else ":${uri.port}"
            return ConnectionProfile("https://${uri.host}$port")
        }
    }
}

package com.norrovel.app

import java.security.MessageDigest

object AccountScope {
    // Hex-encoded SHA-256 of the normalized base URL and the trimmed account name
    fun key(
        address: String,
        account: String,
    ): String {
        val profile = ConnectionProfile.parse(address)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${profile.baseUrl}\u0000${account.trim()}".toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}

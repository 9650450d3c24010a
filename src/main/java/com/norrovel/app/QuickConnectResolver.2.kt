package com.norrovel.app

import com.norrovel.shared.QuickConnectException
import java.net.HttpURLConnection
import java.net.URL

internal fun quickConnectRequest(url: String, body: String?): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    // A GET (no body) gets 5 s to connect and to read; a POST gets 10 s for each.
    connection.connectTimeout = if (body == null) 5_000 else 10_000
    connection.readTimeout = if (body == null) 5_000 else 10_000
    // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
    connection.instanceFollowRedirects = false
    return try {
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw QuickConnectException()
        val bytes = connection.inputStream.bufferedReader().use { it.readText() }
        // Reject oversized responses.
        if (bytes.length > 1_000_000) throw QuickConnectException()
        bytes
    } finally {
        // Runs on success and on every thrown exception.
        connection.disconnect()
    }
}

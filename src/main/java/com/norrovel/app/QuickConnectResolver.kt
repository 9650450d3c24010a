/*
 * Resolves a QuickConnect input to a route by stepping a QuickConnectFlow. On each step, resolve
 * reads the flow's next request. A probe goes to acceptRoute, and anything else goes through the
 * injectable request function. The outcome is then fed back with completeProbe, respond or failed
 * until no request remains. quickConnectRequest is the default transport.
 */
package com.norrovel.app

import com.norrovel.shared.QuickConnectException
import com.norrovel.shared.QuickConnectFlow
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

internal class QuickConnectResolver(
    private val request: (url: String, signature: String?) -> String = ::quickConnectRequest
) {
    fun resolve(input: String, acceptRoute: (String) -> Boolean = { true }): String {
        // Server ids are hashed to lowercase MD5 hex for the flow.
        val flow = QuickConnectFlow(input) { serverId ->
            MessageDigest.getInstance("MD5").digest(serverId.toByteArray()).joinToString("") { "%02x".format(it) }
        }
        var transportFailure: IOException? = null
        while (flow.request != null) {
            val current = checkNotNull(flow.request)
            // Probes are never sent over HTTP here, and any exception from acceptRoute except
            // cancellation counts as rejection.
            if (current.probe) {
                val accepted = try {
                    acceptRoute(current.url)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    false
                }
                flow.completeProbe(accepted)
                continue
            }
            val response = try {
                request(current.url, current.body)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // The last IOException is kept across iterations, so when the flow gives up the
                // caller sees that network error rather than a generic QuickConnectException.
                if (failure is IOException) transportFailure = failure
                try {
                    flow.failed(networkFailure = failure is IOException)
                } catch (quickConnect: QuickConnectException) {
                    throw transportFailure ?: quickConnect
                }
                continue
            }
            try {
                flow.respond(response)
            } catch (failure: Exception) {
                // A bad reply to a body-less request is reported as a non-network failure so the
                // flow can go on. It is rethrown if the flow has no further request or the request
                // carried a body.
                if (flow.request == null || current.body != null) throw failure
                flow.failed(networkFailure = false)
            }
        }
        return flow.route ?: throw QuickConnectException()
    }

    companion object {
        fun normalize(input: String): String = QuickConnectFlow.normalize(input)
        fun identity(id: String): String = QuickConnectFlow.identity(id)
    }
}

internal fun quickConnectRequest(url: String, body: String?): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Body-less GETs get 5 s connect and read timeouts and POSTs get 10 s, and redirects are not
    // followed.
    connection.connectTimeout = if (body == null) 5_000 else 10_000
    connection.readTimeout = if (body == null) 5_000 else 10_000
    connection.instanceFollowRedirects = false
    return try {
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // A non-200 status throws QuickConnectException rather than IOException, so resolve treats
        // it as a non-network failure.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw QuickConnectException()
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        // Reject oversized responses.
        if (text.length > 1_000_000) throw QuickConnectException()
        text
    } finally {
        connection.disconnect()
    }
}

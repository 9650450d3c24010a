/*
 * The caller drives a step machine: it performs `request`, then calls respond with the body,
 * completeProbe after a probe request, or failed on a transport error. Each call replaces
 * `request` or throws QuickConnectException. Discovery posts get_server_info to control sites and
 * queues candidate origins. It pings each candidate and probes those whose ezid matches the digest
 * of the serverID. When the candidates run out, it repeats discovery once with request_tunnel.
 */
package com.norrovel.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Resolves a QuickConnect ID to a reachable HTTPS origin, emitting one request at a time. */
class QuickConnectFlow(input: String, private val deviceDigest: (String) -> String) {
    /**
     * Normalizing here makes construction throw IllegalArgumentException for an invalid ID.
     */
    val id = normalize(input)
    /** Reachable HTTPS origin selected after its probe was accepted. */
    var route: String? = null
        private set
    /**
     * This is the current discovery host. It is replaced by each site tried and by a trusted
     * control_host from server info.
     */
    private var control = "global.quickconnect.to"
    /**
     * This is the digest of serverID, set only in the first round. Ping replies must echo it as
     * ezid, compared ignoring case.
     */
    private var expected = ""
    private val sites = ArrayDeque<String>()
    /**
     * This caps each discovery round at four distinct sites and is cleared by beginDiscovery.
     */
    private val visited = linkedSetOf<String>()
    private val routes = ArrayDeque<String>()
    private var origin = ""
    /**
     * This is false during the get_server_info round. Once set, running out of routes again ends
     * the flow with an exception.
     */
    private var tunnel = false
    /**
     * This allows the global.quickconnect.cn fallback at most once per round.
     */
    private var fallbackAdded = false
    var request: QuickConnectRequest? = null
        private set
    init { beginDiscovery() }

    /** Consumes the response to the current request and either issues the probe or advances to the next step. */
    fun respond(raw: String) {
        val current = checkNotNull(request)
        // Probe outcomes must go through completeProbe instead.
        check(!current.probe)
        if (raw.length > 1_000_000) throw QuickConnectException()
        var parsed = Json.parseToJsonElement(raw)
        // Serv.php replies are arrays; the first element is used. An empty array stays an array
        // and fails the object cast below.
        if (parsed is JsonArray) parsed = parsed.firstOrNull() ?: parsed
        val json = parsed as? JsonObject ?: throw QuickConnectException()
        // A null body marks a pingpong reply. Success with a matching ezid turns the same origin
        // into a probe request.
        if (current.body == null) {
            if (json["success"]?.jsonPrimitive?.booleanOrNull == true && expected.equals(json.text("ezid"), ignoreCase = true)) {
                request = QuickConnectRequest(origin, null, true)
            } else nextRoute()
            return
        }
        // A missing errno counts as -1, so it is an error. Up to four listed sites that are
        // trusted and not yet visited are queued as redirects.
        if (json.number("errno", -1) != 0) {
            sites += json.array("sites").take(4).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.map { it.lowercase() }.filter { trustedHost(it) && it !in visited }
            nextSite()
            return
        }
        // The tunnel round keeps the expected digest and control host from the first round.
        if (!tunnel) {
            val server = json.obj("server").text("serverID")
            if (server.isBlank()) throw QuickConnectException()
            expected = deviceDigest(server)
            if (!Regex("[a-fA-F0-9]{32}").matches(expected)) throw QuickConnectException()
            val controlHost = json.obj("env").text("control_host").lowercase()
            if (trustedHost(controlHost)) control = controlHost
        }
        routes += candidates(json, id)
        nextRoute()
    }

    /** Accepts the probed origin as the route, or moves on to the next candidate. */
    fun completeProbe(accepted: Boolean) {
        check(request?.probe == true)
        if (accepted) { route = origin; request = null } else nextRoute()
    }

    /** Advances transport discovery only; never turns an unreachable route into success. */
    fun failed(networkFailure: Boolean) {
        val current = checkNotNull(request)
        if (current.body != null) {
            // Only a network failure while on the global host adds the .cn fallback.
            if (networkFailure && !fallbackAdded && control == "global.quickconnect.to") { fallbackAdded = true; sites += "global.quickconnect.cn" }
            nextSite()
        } else nextRoute()
    }

    private fun beginDiscovery() { sites.clear(); visited.clear(); fallbackAdded = false; sites += control; nextSite() }
    private fun nextSite() {
        // Untrusted or already visited sites are skipped. Once four sites have been tried, the
        // round ends.
        while (sites.isNotEmpty() && visited.size < 4) {
            val site = sites.removeFirst()
            if (!trustedHost(site) || !visited.add(site)) continue
            control = site
            val command = if (tunnel) "request_tunnel" else "get_server_info"
            val body = buildJsonArray { add(buildJsonObject {
                put("version", 1); put("command", command); put("id", "dsm_portal_https"); put("serverID", id)
                put("stop_when_error", false); put("stop_when_success", false); put("is_gofile", false)
            }) }.toString()
            request = QuickConnectRequest("https://$site/Serv.php", body)
            return
        }
        // Clearing request first leaves no stale request after the throw.
        request = null; throw QuickConnectException()
    }

    private fun nextRoute() {
        if (routes.isNotEmpty()) {
            origin = routes.removeFirst()
            request = QuickConnectRequest("$origin/webman/pingpong.cgi?action=cors&quickconnect=true", null)
        } else if (!tunnel) {
            // Going to tunnel starts a fresh round from the current control host.
            tunnel = true; beginDiscovery()
        } else { request = null; throw QuickConnectException() }
    }

    companion object {
        fun normalize(input: String): String {
            val value = input.trim()
            // The ID must be 1–64 characters, start alphanumeric, and otherwise contain only
            // letters, digits and hyphens.
            require(Regex("[A-Za-z0-9][A-Za-z0-9-]{0,63}").matches(value))
            return value.lowercase()
        }
        fun identity(id: String): String = "https://${normalize(id)}.quickconnect.to"
        /** Builds up to 12 distinct HTTPS origins from the server info, in the order they should be tried. */
        internal fun candidates(info: JsonObject, id: String): List<String> {
            val output = linkedSetOf<String>()
            val service = info.obj("service")
            val server = info.obj("server")
            val smartdns = info.obj("smartdns")
            fun add(host: String, port: Int) {
                // Hosts are rejected if blank, "NULL", outside port 1–65535, or containing an
                // empty or hyphen-edged label.
                if (host.isBlank() || host.equals("NULL", true) || port !in 1..65535 ||
                    !Regex("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?").matches(host) ||
                    host.split('.').any { it.isEmpty() || it.startsWith('-') || it.endsWith('-') }) return
                output += "https://$host:$port"
            }
            val directPort = service.number("port")
            val relayPort = service.number("ext_port")
            // Try order runs from LAN addresses on the direct port, through smartdns host, fqdn
            // and ddns (relay port, then direct), to interface IPs, external IP, relay hosts and
            // relay_ip. The set drops repeats.
            smartdns.array("lan").take(4).mapNotNull { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.forEach { add(it, directPort) }
            listOf(smartdns.text("host"), server.text("fqdn"), server.text("ddns")).forEach {
                add(it, relayPort); add(it, directPort)
            }
            server.array("interface").take(3).mapNotNull { it as? JsonObject }.forEach { add(it.text("ip"), directPort) }
            add(server.obj("external").text("ip"), relayPort)
            listOf("relay_dn", "relay_dualstack").forEach { key ->
                val relay = service.text(key)
                if (!trustedHost(relay)) return@forEach
                if (relay.contains(".direct.quickconnect.", true)) add(relay, service.number("relay_port")) else add("$id.$relay", service.number("https_port", 443))
            }
            add(service.text("relay_ip"), service.number("relay_port"))
            return output.take(12)
        }
        /**
         * The match ignores case and needs at least one label before quickconnect.to or .cn, so
         * bare "quickconnect.to" fails.
         */
        internal fun trustedHost(host: String) =
            Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.quickconnect\\.(to|cn)", RegexOption.IGNORE_CASE).matches(host)
    }
}

@file:JvmName("NasStandIn")

/*
 * Stand-in NAS: a small working replacement, for the tests and for running the app on this machine, of the
 * two servers the app talks to, written from the app's own calls (traced in shared/nas-protocol.md):
 *  - the NAS's DSM web API at https://127.0.0.1:<nas port>/webapi/entry.cgi: SYNO.API.Info, SYNO.API.Auth
 *    and the Note Station APIs the app calls (NoteStation.kt), plus /webman/pingpong.cgi;
 *  - the QuickConnect control host, /Serv.php on 127.0.0.1:443 (get_server_info, request_tunnel), which
 *    answers with that NAS origin.
 * Its state (accounts, sessions, notebooks, notes, attachments, shortcuts) lives in memory while it runs.
 * It listens on loopback only. The names the app's code contacts resolve to this machine through a JVM hosts
 * file, and its certificate is trusted through a trust store; the build makes both, and the launcher, in
 * target/nas (src/build/nas-stand-in.sh).
 *
 * Start: target/nas/stand-in.sh --account NAME:PASSWORD [--account NAME:PASSWORD ...]
 *          [--quickconnect-id ID] [--nas-port N] [--control-port N] [--until-stdin-closes]
 * Stop: Ctrl-C or a TERM signal; with --until-stdin-closes it also stops when its standard input closes.
 */
package com.norrovel.stubs.nas

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val USAGE = "usage: stand-in.sh --account NAME:PASSWORD [--account ...] [--quickconnect-id ID] " +
    "[--nas-port N (0: any free port)] [--control-port N] [--until-stdin-closes] (--keystore FILE --storepass PASSWORD)"

private class Options(args: Array<String>) {
    val accounts = linkedMapOf<String, String>()
    var quickConnectId = "norrovel-nas"
    var nasPort = 5001
    var controlPort = 443
    var keystore = ""
    var storepass = ""
    var untilStdinCloses = false

    init {
        val rest = args.iterator()
        fun value(name: String) = if (rest.hasNext()) rest.next() else throw IllegalArgumentException("$name needs a value")
        while (rest.hasNext()) {
            when (val name = rest.next()) {
                "--account" -> value(name).let {
                    require(it.indexOf(':') > 0) { "--account takes NAME:PASSWORD" }
                    accounts[it.substringBefore(':')] = it.substringAfter(':')
                }
                "--quickconnect-id" -> quickConnectId = value(name)
                "--nas-port" -> nasPort = value(name).toIntOrNull() ?: throw IllegalArgumentException("$name takes a port")
                "--control-port" -> controlPort = value(name).toIntOrNull() ?: throw IllegalArgumentException("$name takes a port")
                "--keystore" -> keystore = value(name)
                "--storepass" -> storepass = value(name)
                "--until-stdin-closes" -> untilStdinCloses = true
                else -> throw IllegalArgumentException("unknown option $name")
            }
        }
        require(accounts.isNotEmpty()) { "at least one --account is needed" }
        require(keystore.isNotEmpty()) { "--keystore is needed" }
    }
}

fun main(args: Array<String>) {
    val options = try {
        Options(args)
    } catch (error: IllegalArgumentException) {
        System.err.println(error.message)
        System.err.println(USAGE)
        exitProcess(2)
    }
    val ssl = SSLContext.getInstance("TLS").apply {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(options.keystore).use { keys.load(it, options.storepass.toCharArray()) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, options.storepass.toCharArray())
        init(factory.keyManagers, null, null)
    }
    // Both servers are bound before either starts, so a port that is taken ends the process cleanly.
    val nas = server(ssl, options.nasPort)
    val control = server(ssl, options.controlPort)
    val serverId = randomHex(16)
    val dsm = Dsm(NoteStation(options.accounts))
    nas.createContext("/webapi/", guarded(dsm))
    nas.createContext("/webman/pingpong.cgi", guarded { exchange ->
        exchange.json(buildJsonObject { put("success", true); put("ezid", md5Hex(serverId.toByteArray())); put("boot_done", true) })
    })
    control.createContext("/Serv.php", guarded(QuickConnectControl(options.quickConnectId, serverId, nas.address.port)))
    nas.start()
    control.start()
    Runtime.getRuntime().addShutdownHook(Thread { control.stop(0); nas.stop(0) })
    println("NAS stand-in ready: https://127.0.0.1:${nas.address.port} (QuickConnect ID ${options.quickConnectId}, control host on port ${control.address.port})")
    System.out.flush()
    if (options.untilStdinCloses) {
        while (System.`in`.read() >= 0) continue
        exitProcess(0)
    }
}

private fun server(ssl: SSLContext, port: Int): HttpsServer =
    HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(ssl)
        executor = Executors.newCachedThreadPool()
    }

/** A failing handler answers 500 instead of leaving the client waiting. */
private fun guarded(handler: HttpHandler) = HttpHandler { exchange ->
    try {
        handler.handle(exchange)
    } catch (error: Exception) {
        System.err.println("stand-in: ${exchange.requestMethod} ${exchange.requestURI.path}: $error")
        runCatching { exchange.reply(500, ByteArray(0), "text/plain") }
    } finally {
        exchange.close()
    }
}

internal fun HttpExchange.reply(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.json(value: JsonElement) = reply(200, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

private val random = SecureRandom()
internal fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
internal fun md5Hex(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * The QuickConnect control host. It knows one QuickConnect ID, this NAS's, and answers both commands with the
 * NAS's origin on loopback: get_server_info as the NAS's interface address on its port, request_tunnel as a
 * relay address. The serverID it reports is the one whose MD5 pingpong.cgi returns as ezid.
 */
private class QuickConnectControl(private val id: String, private val serverId: String, private val nasPort: Int) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return exchange.reply(405, ByteArray(0), "text/plain")
        val body = exchange.requestBody.readNBytes(1_000_000).toString(Charsets.UTF_8)
        val parsed = runCatching { Json.parseToJsonElement(body) }.getOrNull()
            ?: return exchange.reply(400, ByteArray(0), "text/plain")
        val requests = parsed as? JsonArray ?: JsonArray(listOf(parsed))
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        exchange.json(JsonArray(requests.map { answer(it as? JsonObject ?: JsonObject(emptyMap()), host) }))
    }

    private fun answer(request: JsonObject, host: String): JsonObject {
        val command = (request["command"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val asked = (request["serverID"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return buildJsonObject {
            put("command", command)
            put("version", 1)
            when {
                command != "get_server_info" && command != "request_tunnel" -> put("errno", 1)
                !asked.equals(id, ignoreCase = true) -> { put("errno", 4); putJsonArray("sites") {} }
                else -> {
                    put("errno", 0)
                    putJsonObject("server") {
                        put("serverID", serverId)
                        if (command == "get_server_info") putJsonArray("interface") { add(buildJsonObject { put("ip", "127.0.0.1"); put("name", "lo") }) }
                    }
                    putJsonObject("service") {
                        if (command == "get_server_info") put("port", nasPort) else { put("relay_ip", "127.0.0.1"); put("relay_port", nasPort) }
                    }
                    putJsonObject("env") { put("control_host", host) }
                }
            }
        }
    }
}

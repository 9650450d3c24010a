/*
 * Serves the DSM web API at /webapi/entry.cgi as a JDK HttpServer handler. DsmRequest.read merges
 * query, form and multipart values into one map. Dsm.answer checks api, method and version against
 * its table, handles Info and Auth itself, and passes any other API with a live session to
 * NoteStation.call. A DsmError becomes a success-false body with its code, and a Download goes
 * back as raw bytes. Sessions live only in a map in this process. A session opened with
 * enable_syno_token must send the matching SynoToken, or the X-SYNO-TOKEN header.
 */
package com.norrovel.stubs.nas

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// DSM error codes: the common ones, Auth's wrong password, and the Note Station ones the app handles. A stale
// ver has no code in the app (it shows any error alike), so VERSION_CONFLICT is this stand-in's own.
internal const val NO_API_METHOD_VERSION = 101
internal const val NO_SUCH_API = 102
internal const val NO_SUCH_METHOD = 103
internal const val VERSION_UNSUPPORTED = 104
internal const val MISSING_PARAMETER = 114
internal const val INVALID_SESSION = 119
internal const val INVALID_PARAMETER = 120
internal const val WRONG_PASSWORD = 400
internal const val VERSION_CONFLICT = 1034
internal const val ENCRYPTION_STATE = 1045
internal const val NOTEBOOK_MISSING = 1048
internal const val NOTE_RECYCLED = 1049
internal const val NOTE_MISSING = 1054

internal class DsmError(val code: Int) : Exception("DSM error $code")

internal class FilePart(val name: String, val fileName: String, val type: String, val bytes: ByteArray)

/**
 * One web API request. The envelope (api, version, method, the session id under the empty key the app sends
 * it with, SynoToken) is always raw; other values are raw in a query string and in Auth's form, and
 * JSON-encoded in any other form or multipart body, as the app sends them.
 */
internal class DsmRequest(private val values: Map<String, JsonElement>, val files: Map<String, FilePart>, val headerToken: String?) {
    fun text(name: String): String? = when (val value = values[name]) {
        null, JsonNull -> null
        is JsonPrimitive -> value.content
        else -> value.toString()
    }

    fun required(name: String): String = text(name)?.takeIf { it.isNotEmpty() } ?: throw DsmError(MISSING_PARAMETER)

    fun flag(name: String): Boolean? = when (text(name)?.lowercase()) {
        null -> null
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> throw DsmError(INVALID_PARAMETER)
    }

    fun number(name: String): Long? = text(name)?.let { it.toLongOrNull() ?: throw DsmError(INVALID_PARAMETER) }

    /** A structured value: JSON as sent in a body, or JSON text as sent raw in a query string. */
    fun structure(name: String): JsonElement? = when (val value = values[name]) {
        null, JsonNull -> null
        is JsonPrimitive -> if (value.isString) decode(value.content) else value
        else -> value
    }

    companion object {
        private const val LIMIT = 64 * 1024 * 1024
        private val envelope = setOf("api", "version", "method", "", "SynoToken")

        fun read(exchange: HttpExchange): DsmRequest {
            val raw = form(exchange.requestURI.rawQuery)
            val body = mutableListOf<Pair<String, String>>()
            val files = linkedMapOf<String, FilePart>()
            if (exchange.requestMethod == "POST") {
                val bytes = exchange.requestBody.readNBytes(LIMIT + 1)
                if (bytes.size > LIMIT) throw DsmError(INVALID_PARAMETER)
                val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
                if (type.startsWith("multipart/form-data", ignoreCase = true)) {
                    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(type)?.groupValues?.get(1) ?: throw DsmError(INVALID_PARAMETER)
                    multipart(bytes, boundary).forEach { part ->
                        if (part.fileName != null) files[part.name] = FilePart(part.name, part.fileName, part.type, part.bytes)
                        else body += part.name to part.bytes.toString(Charsets.UTF_8)
                    }
                } else body += form(bytes.toString(Charsets.UTF_8))
            }
            val api = raw.firstOrNull { it.first == "api" }?.second ?: body.firstOrNull { it.first == "api" }?.second
            val values = linkedMapOf<String, JsonElement>()
            raw.forEach { (key, value) -> values[key] = JsonPrimitive(value) }
            body.forEach { (key, value) ->
                values[key] = if (key in envelope || api == "SYNO.API.Auth") JsonPrimitive(value) else decode(value)
            }
            return DsmRequest(values, files, exchange.requestHeaders.getFirst("X-SYNO-TOKEN"))
        }

        private fun decode(value: String): JsonElement =
            try { Json.parseToJsonElement(value) } catch (error: Exception) { throw DsmError(INVALID_PARAMETER) }

        private fun form(text: String?): List<Pair<String, String>> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }

        private class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray)

        private fun multipart(body: ByteArray, boundary: String): List<Part> {
            val delimiter = "\r\n--$boundary".toByteArray(Charsets.UTF_8)
            // The first delimiter has no line break before it.
            var position = indexOf(body, delimiter.copyOfRange(2, delimiter.size), 0)
            if (position != 0) throw DsmError(INVALID_PARAMETER)
            position = delimiter.size - 2
            val parts = mutableListOf<Part>()
            while (true) {
                if (body.size >= position + 2 && body[position] == '-'.code.toByte() && body[position + 1] == '-'.code.toByte()) return parts
                if (body.size < position + 2 || body[position] != '\r'.code.toByte() || body[position + 1] != '\n'.code.toByte()) throw DsmError(INVALID_PARAMETER)
                val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), position + 2)
                if (headersEnd < 0) throw DsmError(INVALID_PARAMETER)
                val headers = body.copyOfRange(position + 2, headersEnd).toString(Charsets.UTF_8).split("\r\n")
                val next = indexOf(body, delimiter, headersEnd + 4)
                if (next < 0) throw DsmError(INVALID_PARAMETER)
                val disposition = headers.firstOrNull { it.startsWith("Content-Disposition:", ignoreCase = true) }.orEmpty()
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: throw DsmError(INVALID_PARAMETER)
                val fileName = Regex(";\\s*filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val type = headers.firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }?.substringAfter(':')?.trim() ?: "application/octet-stream"
                parts += Part(name, fileName, type, body.copyOfRange(headersEnd + 4, next))
                position = next + delimiter.size
            }
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            var start = from
            while (start <= data.size - pattern.size) {
                var matched = 0
                while (matched < pattern.size && data[start + matched] == pattern[matched]) matched++
                if (matched == pattern.size) return start
                start++
            }
            return -1
        }
    }
}

/** The DSM web API: Info and Auth here, sessions while the process runs, and Note Station behind a session. */
internal class Dsm(private val station: NoteStation) : HttpHandler {
    private class Session(val id: String, val account: String, val token: String?)

    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Info lists only these nine APIs, while a real DSM lists every API it has installed.
     */
    private val apis = linkedMapOf(
        "SYNO.API.Info" to 1..1,
        "SYNO.API.Auth" to 1..7,
        "SYNO.NoteStation.Setting" to 1..1,
        "SYNO.NoteStation.Notebook" to 1..2,
        "SYNO.NoteStation.Note" to 1..3,
        "SYNO.NoteStation.Note.Encrypt" to 1..1,
        "SYNO.NoteStation.Note.Polling" to 1..3,
        "SYNO.NoteStation.Shortcut" to 1..1,
        "SYNO.NoteStation.Smart" to 1..1,
    )

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/webapi/entry.cgi") return exchange.reply(404, ByteArray(0), "text/plain")
        val result = try {
            answer(DsmRequest.read(exchange))
        } catch (error: DsmError) {
            return exchange.json(buildJsonObject { put("success", false); putJsonObject("error") { put("code", error.code) } })
        }
        when (result) {
            is NoteStation.Download -> exchange.reply(200, result.bytes, result.type)
            is JsonElement -> exchange.json(buildJsonObject { put("success", true); put("data", result) })
        }
    }

    private fun answer(request: DsmRequest): Any {
        val api = request.text("api") ?: throw DsmError(NO_API_METHOD_VERSION)
        val method = request.text("method") ?: throw DsmError(NO_API_METHOD_VERSION)
        val version = request.text("version")?.toIntOrNull() ?: throw DsmError(NO_API_METHOD_VERSION)
        val versions = apis[api] ?: throw DsmError(NO_SUCH_API)
        if (version !in versions) throw DsmError(VERSION_UNSUPPORTED)
        return when (api) {
            "SYNO.API.Info" -> if (method == "query") query(request.text("query") ?: "all") else throw DsmError(NO_SUCH_METHOD)
            "SYNO.API.Auth" -> when (method) {
                "login" -> login(request)
                "logout" -> {
                    sessions.remove(request.text("") ?: throw DsmError(INVALID_SESSION)) ?: throw DsmError(INVALID_SESSION)
                    JsonObject(emptyMap())
                }
                else -> throw DsmError(NO_SUCH_METHOD)
            }
            else -> {
                val session = sessions[request.text("").orEmpty()] ?: throw DsmError(INVALID_SESSION)
                if (session.token != null && session.token != (request.text("SynoToken") ?: request.headerToken)) throw DsmError(INVALID_SESSION)
                station.call(session.account, session.id, api, method, request)
            }
        }
    }

    private fun query(names: String): JsonObject = buildJsonObject {
        val wanted = names.split(',').map(String::trim)
        apis.filterKeys { "all" in wanted || it in wanted }.forEach { (name, versions) ->
            putJsonObject(name) { put("path", "entry.cgi"); put("minVersion", versions.first); put("maxVersion", versions.last) }
        }
    }

    private fun login(request: DsmRequest): JsonObject {
        val account = request.text("account").orEmpty()
        if (!station.signIn(account, request.text("passwd").orEmpty())) throw DsmError(WRONG_PASSWORD)
        val session = Session(randomHex(24), account, if (request.text("enable_syno_token") == "yes") randomHex(16) else null)
        sessions[session.id] = session
        // The session id goes under the key the app reads it from.
        return buildJsonObject { put("", session.id); session.token?.let { put("synotoken", it) } }
    }
}

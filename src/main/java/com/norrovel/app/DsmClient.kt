/*
 * Talks to a NAS web API over HTTPS. It discovers the available APIs, logs in and out, reads data,
 * writes notes, and streams attachments up and down. Every request is built through open, which
 * sets the timeouts and turns redirects off. JSON replies then go through parse, which rejects
 * non-2xx status, applies the account's owner permissions and hands the result to the shared
 * SmartPermissionContext. That context later supplies extra request parameters and smart-folder
 * sources. Because of this, writes and uploads first fetch their target with nested "get" calls
 * and confirm write permission before sending.
 */
package com.norrovel.app

import com.norrovel.shared.AttachmentPolicy
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The account is passed to SharedAccess on every parse, and timeoutMillis applies to both
 * connecting and reading. The instance keeps smartPermissions across calls, so responses seen by
 * one call shape the parameters and checks of later calls on the same client.
 */
class DsmClient(baseInput: String, private val account: String? = null, private val timeoutMillis: Int = 15_000) {
    /**
     * Fed by every JSON reply that goes through parse. It is queried for extra parameters by
     * writeNote, uploadStream, downloadStream and read, and for smart-folder sources before writes
     * and uploads.
     */
    private val smartPermissions = SmartPermissionContext()
    private val base = ConnectionProfile.parse(baseInput).baseUrl
    /**
     * The check runs on the parsed base URL, so a plain-http input makes the constructor throw
     * IllegalArgumentException.
     */
    init { require(base.startsWith("https://")) { "Bright Note requires HTTPS" } }
    /**
     * Form encoding in UTF-8, so a space becomes '+' and '&' or '=' inside a value cannot split a
     * pair.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun endpoint(path: String) = base.trimEnd(*charArrayOf()) + "/webapi/" + path.trimStart(*charArrayOf())
    /**
     * Redirects are off, so a 3xx reply reaches parse and fails its 2xx check instead of being
     * followed to another host.
     */
    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMillis
        readTimeout = timeoutMillis
        instanceFollowRedirects = false
    }

    /**
     * Reading responseCode sends the request if it has not been sent yet. A non-2xx status throws
     * IOException before the body is read, and malformed JSON surfaces as JSONException. The
     * finally block disconnects on every path, so a connection passed in here cannot be used again
     * afterwards.
     */
    private fun parse(conn: HttpURLConnection): JSONObject =
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP request failed")
            conn.inputStream.bufferedReader(Charsets.UTF_8).use {
                SharedAccess.withOwnerPermissions(JSONObject(it.readText()), account).also { parsed -> smartPermissions.observe(parsed) }
            }
        } finally {
            conn.disconnect()
        }

    /**
     * Each call makes a fresh request, and writeNote and uploadStream call it again every time
     * they need the Smart or Notebook API. The map is keyed by API name. requestFormat is null
     * both when the key is absent and when it holds JSON null. A reply without success=true throws
     * IllegalArgumentException from require.
     */
    fun discover(): Map<String, DiscoveredApi> {
        val conn = open(endpoint("entry.cgi") + "?api=SYNO.API.Info&version=1&method=query&query=all")
        val root = parse(conn)
        require(root.optBoolean("success"))
        val data = root.getJSONObject("data")
        return data.keys().asSequence().associateWith {
            val item = data.getJSONObject(it)
            DiscoveredApi(
                it,
                item.getString("path"),
                item.getInt("minVersion"),
                item.getInt("maxVersion"),
                if (!item.isNull("requestFormat")) item.optString("requestFormat") else null
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun login(account: String, password: String, auth: DiscoveredApi): LiveSession {
        val conn = open(endpoint(auth.path)).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        // Prefers version 6 within the advertised range. For example, min 1 and max 3 gives 3,
        // while min 7 and max 9 gives 7.
        val version = 6.coerceAtLeast(auth.minVersion).coerceAtMost(auth.maxVersion)
        val body = linkedMapOf(
            "api" to "SYNO.API.Auth", "version" to version.toString(), "method" to "login",
            "account" to account, "passwd" to password, "session" to "NorroVel", "format" to "", "enable_syno_token" to "yes"
        ).entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // A failed body write disconnects before rethrowing, because parse, which would otherwise
        // close the connection, is never reached.
        try { conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) } } catch (e: Exception) { conn.disconnect(); throw e }
        val root = parse(conn)
        if (!root.optBoolean("success")) throw DsmApiException(root.optJSONObject("error")?.optInt("code"))
        val data = root.getJSONObject("data")
        // A blank token becomes null, so later calls skip both the SynoToken parameter and the
        // header.
        return LiveSession(data.getString(""), data.optString("synotoken").takeIf(String::isNotBlank))
    }

    /**
     * Sends the session in a GET query string with 3-second timeouts that override timeoutMillis.
     * A reply without success=true throws IllegalStateException.
     */
    fun logout(session: LiveSession, auth: DiscoveredApi) {
        val version = 6.coerceAtLeast(auth.minVersion).coerceAtMost(auth.maxVersion)
        val params = linkedMapOf("api" to "SYNO.API.Auth", "version" to version.toString(), "method" to "logout", "" to session.sid)
        session.synoToken?.let { params["SynoToken"] = it }
        val url = endpoint(auth.path) + "?" + params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val conn = open(url).apply { connectTimeout = 3_000; readTimeout = 3_000 }
        session.synoToken?.let { conn.setRequestProperty("X-SYNO-TOKEN", it) }
        check(parse(conn).optBoolean("success")) { "" }
    }

    /**
     * Runs permission checks, then posts the form, then normalises the reply. Nested calls use
     * method "get", which matches neither check block, so the recursion stops after one level.
     */
    fun writeNote(method: String, session: LiveSession, api: DiscoveredApi, params: Map<String, Any?>, version: Int = 3): JSONObject {
        require(api.minVersion <= version && api.maxVersion >= version) { "" + version }
        // Covers set, delete and copy on the Note API and its sub-APIs. The check only runs when
        // smartPermissions has recorded the note as coming from a smart folder. The folder is
        // fetched through the Smart API at version 1, and write access is required on it.
        if ((api.name == "SYNO.NoteStation.Note" || api.name.startsWith("SYNO.NoteStation.Note.")) && method in setOf("set", "delete", "copy")) {
            val noteId = params["object_id"] as? String
            val folderId = noteId?.let(smartPermissions::source)
            if (folderId != null) {
                val smartApi = discover()["SYNO.NoteStation.Smart"] ?: error(
                    "NAS 未提供智能记事本权限接口"
                )
                val root = writeNote("get", session, smartApi, mapOf("object_id" to folderId), version = 1)
                smartPermissions.requireWrite(root.optJSONObject("smart") ?: root, folderId)
            }
        }
        if (api.name in setOf("SYNO.NoteStation.Note", "SYNO.NoteStation.Notebook") && method in setOf("set", "delete", "create")) {
            // For create on the Note API the target is the parent notebook. For set and delete it
            // is the object itself. For create on the Notebook API it is null, so no target check
            // runs.
            val targetId = when { method == "create" && api.name.endsWith("Note") -> params["parent_id"]; method != "create" -> params["object_id"]; else -> null }
            if (targetId != null) {
                val target = if (method == "create") discover()["SYNO.NoteStation.Notebook"] ?: error(
                    "NAS 未提供记事本接口"
                ) else api
                // A note delete lists all notes and copies the matching note's permission into a
                // minimal object. If no note matches, the object carries only the id. Other cases
                // "get" the target, at version 2 for notebooks and 3 for notes, and prefer its
                // nested notebook object.
                val targetObject = if (api.name == "SYNO.NoteStation.Note" && method == "delete") {
                    NoteStationReadRepository(this, mapOf(api.name to api), session).allNotes()
                        .firstOrNull { it.id == targetId.toString() }?.let { JSONObject().put("object_id", targetId).apply { it.permission?.let { put("perm", it) } } } ?: JSONObject().put("object_id", targetId)
                } else NoteBodyParser.unwrap(writeNote("get", session, target, mapOf("object_id" to targetId), version = if (target.name.endsWith("Notebook")) 2 else 3)).let { it.optJSONObject("notebook") ?: it }
                // Aborts if the reply describes a different object than the one about to be
                // changed.
                check(targetObject.optString("object_id") == targetId.toString()) { "NAS 返回不同对象，未执行操作" }
                SharedAccess.requireWrite(targetObject, api.name.endsWith("Notebook"))
            }
            // Moving a note also needs write access to the destination notebook. A parent_id key
            // present with a null value throws IllegalStateException here.
            if (method == "set" && params.containsKey("parent_id")) {
                val notebookApi = discover()["SYNO.NoteStation.Notebook"] ?: error(
                    "NAS 未提供记事本接口"
                )
                val notebook = writeNote("get", session, notebookApi, mapOf("object_id" to checkNotNull(params["parent_id"])), version = 2)
                SharedAccess.requireWrite(notebook.optJSONObject("notebook") ?: notebook)
            }
        }
        val pairs = linkedMapOf("api" to api.name, "version" to version.toString(), "method" to method, "" to session.sid)
        // Each value below is JSON-encoded through a one-element array with the brackets stripped.
        // For example, "a" is sent as "a" with its quotes, 5 as 5, and null as null. Smart
        // parameters come after params, so they replace keys of the same name.
        val objectId = params["object_id"] as? String
        (params + smartPermissions.parameters(api.name, objectId)).forEach { pairs[it.key] = JSONArray().put(it.value).toString().drop(1).dropLast(1) }
        session.synoToken?.let { pairs["SynoToken"] = it }
        val conn = open(endpoint(api.path)).apply {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        session.synoToken?.let { conn.setRequestProperty("X-SYNO-TOKEN", it) }
        try { conn.outputStream.use { it.write(pairs.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }.toByteArray(Charsets.UTF_8)) } } catch (e: Exception) { conn.disconnect(); throw e }
        val root = parse(conn)
        if (!root.optBoolean("success")) throw DsmApiException(root.optJSONObject("error")?.optInt("code"))
        // A missing or null data field yields an empty object, and an array is wrapped under
        // "data". Any other scalar throws, because the outcome of the write cannot be read.
        return when (val data = root.opt("data")) {
            null, JSONObject.NULL -> JSONObject()
            is JSONObject -> data
            is JSONArray -> JSONObject().put("data", data)
            else -> throw IllegalStateException("NAS 返回了无法识别的写入结果，请同步核对")
        }
    }

    /**
     * The length is taken from file.length() before copying. If the file changes size in between,
     * the fixed-length stream rejects the mismatch.
     */
    fun uploadFile(session: LiveSession, api: DiscoveredApi, params: Map<String, Any?>, file: File, fileName: String, mimeType: String = "application/octet-stream", permissionApi: DiscoveredApi = api): JSONObject = uploadStream(session, api, params, file.length(), fileName, mimeType, permissionApi) { output -> file.inputStream().use { it.copyTo(output) } }
    /**
     * Requires version 3 support, and needs object_id, whose absence throws IllegalStateException.
     * It reads the target note through permissionApi, confirms the id matches and requires write
     * access, including the smart-folder check, before building the multipart request.
     */
    fun uploadStream(session: LiveSession, api: DiscoveredApi, params: Map<String, Any?>, length: Long, fileName: String, mimeType: String = "application/octet-stream", permissionApi: DiscoveredApi = api, content: (OutputStream) -> Unit): JSONObject {
        require(api.minVersion <= 3 && api.maxVersion >= 3)
        val objectId = checkNotNull(params["object_id"]) { "" }
        val target = NoteBodyParser.unwrap(writeNote("get", session, permissionApi, mapOf("object_id" to objectId), version = 3))
        check(target.optString("object_id") == objectId.toString()) { "NAS 返回不同笔记，未上传附件" }
        SharedAccess.requireWrite(target)
        smartPermissions.source(objectId.toString())?.let { folderId ->
            val smartApi = discover()["SYNO.NoteStation.Smart"] ?: error("NAS 未提供智能记事本权限接口")
            val root = writeNote("get", session, smartApi, mapOf("object_id" to folderId), version = 1)
            smartPermissions.requireWrite(root.optJSONObject("smart") ?: root, folderId)
        }
        // A random hex boundary makes a clash with field values or file bytes unlikely.
        val boundary = "NorroVel${UUID.randomUUID().toString().replace("-", "")}"
        // The API selector and session travel in the query string, while note fields and the file
        // go in the multipart body.
        val pairs = linkedMapOf("api" to api.name, "version" to "3", "method" to "set", "" to session.sid)
        session.synoToken?.let { pairs["SynoToken"] = it }
        val fields = linkedMapOf<String, String>()
        (params + smartPermissions.parameters(api.name, objectId as? String)).forEach { fields[it.key] = JSONArray().put(it.value).toString().drop(1).dropLast(1) }
        fun safe(value: String) = value.replace(Regex(""), "_").take(120)
        // Each field becomes its own form-data part, followed by the header of the file part. The
        // part's content type is chosen by AttachmentPolicy from the MIME type and file name.
        val head = buildString { fields.forEach { append("--$boundary\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n") }
            append("--$boundary\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"${safe(fileName)}\"\r\nContent-Type: ${AttachmentPolicy.uploadMimeType(mimeType, fileName)}\r\n\r\n") }.toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val url = endpoint(api.path) + "?" + pairs.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val conn = open(url).apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary") }
        // The declared size must equal what is actually written. For example, a 300-byte head, a
        // 1000-byte file and a 50-byte tail give 1350. The content callback must therefore write
        // exactly length bytes.
        session.synoToken?.let { conn.setRequestProperty("X-SYNO-TOKEN", it) }; conn.setFixedLengthStreamingMode(head.size + length + tail.size)
        try { conn.outputStream.use { output -> output.write(head); content(output); output.write(tail) } } catch (e: Exception) { conn.disconnect(); throw e }
        val root = parse(conn)
        if (!root.optBoolean("success")) throw DsmApiException(root.optJSONObject("error")?.optInt("code"))
        // Unlike writeNote, any other kind of data yields an empty object instead of an error.
        return when (val data = root.opt("data")) {
            is JSONObject -> data
            is JSONArray -> JSONObject().put("data", data)
            else -> JSONObject()
        }
    }

    @Throws(IOException::class)
    fun downloadFile(session: LiveSession, api: DiscoveredApi, params: Map<String, Any?>, target: File) {
        try {
            target.outputStream().use { output -> downloadStream(session, api, params, output) }
        } catch (error: Exception) {
            target.delete()
            throw error
        }
    }

    @Throws(IOException::class)
    fun downloadStream(session: LiveSession, api: DiscoveredApi, params: Map<String, Any?>, out: OutputStream, checkCurrent: () -> Unit = {}) {
        require(api.minVersion <= 3 && api.maxVersion >= 3)
        val pairs = linkedMapOf("api" to api.name, "version" to "3", "method" to "download", "" to session.sid)
        val objectId = params["object_id"] as? String
        (params + smartPermissions.parameters(api.name, objectId)).forEach { pairs[it.key] = JSONArray().put(it.value).toString().drop(1).dropLast(1) }
        session.synoToken?.let { pairs["SynoToken"] = it }
        val conn = open(endpoint(api.path)).apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8") }
        session.synoToken?.let { conn.setRequestProperty("X-SYNO-TOKEN", it) }
        try {
            conn.outputStream.use { it.write(pairs.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode !in 200..299) error("附件下载失败")
            conn.inputStream.use { input ->
                val buffer = ByteArray(8 * 1024); var total = 0L
                while (true) {
                    // Cooperative cancellation without waiting for the full attachment.
                    checkCurrent()
                    val count = input.read(buffer); if (count < 0) break
                    // The chunk that pushes the total past the size cap is never written, and the
                    // download stops with IllegalArgumentException.
                    total += count; if (total > AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES) throw IllegalArgumentException(""); out.write(buffer, 0, count)
                }
            }
        } catch (e: Throwable) { conn.disconnect(); throw e }
        conn.disconnect()
    }

    /**
     * Sends a GET with every parameter in the query string, and version defaults to the API's
     * highest. Caller params are added after the base keys and can replace them. Smart parameters
     * are added with toString rather than JSON encoding, and they override params.
     */
    fun read(api: DiscoveredApi, method: String, session: LiveSession, params: Map<String, String> = emptyMap(), version: Int = api.maxVersion): JSONObject {
        require(api.minVersion <= version && api.maxVersion >= version) { "" + version }
        val pairs = linkedMapOf("api" to api.name, "version" to version.toString(), "method" to method, "" to session.sid)
        pairs.putAll(params); smartPermissions.parameters(api.name, params["object_id"]).forEach { pairs[it.key] = it.value.toString() }
        session.synoToken?.let { pairs["SynoToken"] = it }
        val url = endpoint(api.path) + "?" + pairs.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val conn = open(url); session.synoToken?.let { conn.setRequestProperty("X-SYNO-TOKEN", it) }
        val root = parse(conn); if (!root.optBoolean("success")) throw DsmApiException(root.optJSONObject("error")?.optInt("code"))
        // Data that is missing or not an object yields an empty object.
        return root.optJSONObject("data") ?: JSONObject()
    }
}

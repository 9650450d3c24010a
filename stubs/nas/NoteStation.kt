/*
 * Keeps every account's notebooks, notes, attachments, shortcuts, note-password tokens and upload
 * tasks in maps held in memory only, so all of it is lost when the process stops; Note Station on
 * a real NAS keeps notes in storage on the NAS. The call method picks the handler from the API and
 * method names, throws DsmError for any name it does not know, and is synchronized, so concurrent
 * requests change these maps one at a time.
 */
package com.norrovel.stubs.nas

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Note Station's state and the APIs the app calls, per account: notebooks, notes (with their attachments),
 * shortcuts, note-password tokens and upload tasks. Every write gives the note a new ver and mtime; a write
 * with check_conflict and another ver is refused. Times are in seconds.
 */
internal class NoteStation(private val passwords: Map<String, String>) {
    class Download(val bytes: ByteArray, val type: String)

    private class Notebook(val id: String, val owner: String, var title: String, val isDefault: Boolean) {
        val ctime = now()
        var mtime = ctime
        /**
         * Every notebook, and every note at 227, reports the fixed permission owner and is found
         * only by its owner's account, so nothing can be shared here; Note Station on a NAS also
         * lets users share notes and notebooks with other users.
         */
        val permission = "owner"
    }

    private data class Attachment(val id: String, val name: String, val type: String, val bytes: ByteArray, val ref: String) {
        val md5 = md5Hex(bytes)
    }

    private class Note(val id: String, val owner: String, var parentId: String, var title: String, var content: String, var brief: String) {
        val ctime = now()
        var mtime = ctime
        var ver = randomHex(8)
        var recycle = false
        var encrypt = false
        var password: String? = null
        val permission = "owner"
        val attachments = linkedMapOf<String, Attachment>()
    }

    private class Shortcut(val owner: String, val id: String, val category: String)
    private class Token(val noteId: String, val session: String, val expires: Long)
    private class Task(val session: String, val result: JsonObject)

    private val notebooks = linkedMapOf<String, Notebook>()
    private val notes = linkedMapOf<String, Note>()
    private val shortcuts = mutableListOf<Shortcut>()
    private val tokens = hashMapOf<String, Token>()
    private val tasks = hashMapOf<String, Task>()

    fun signIn(account: String, password: String) = passwords[account] == password

    @Synchronized
    fun call(account: String, session: String, api: String, method: String, request: DsmRequest): Any = when (api) {
        "SYNO.NoteStation.Setting" -> when (method) {
            "init" -> init(account)
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        "SYNO.NoteStation.Notebook" -> when (method) {
            "list" -> notebooks.values.filter { it.owner == account }.let { books ->
                buildJsonObject { putJsonArray("notebooks") { books.forEach { add(json(it)) } }; put("total", books.size) }
            }
            "get" -> json(notebook(account, request.required("object_id")))
            "create" -> Notebook(newId(), account, request.required("title"), false).also { notebooks[it.id] = it }.let(::json)
            "set" -> notebook(account, request.required("object_id")).also { book ->
                request.text("title")?.let { book.title = it }
                book.mtime = now()
            }.let(::json)
            "delete" -> deleteNotebook(notebook(account, request.required("object_id")), request.flag("recursive") ?: false)
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        "SYNO.NoteStation.Note" -> when (method) {
            "list" -> list(account, request)
            "get" -> json(note(account, request.text("object_id") ?: request.required("note_id")), detail = true)
            "set" -> set(account, session, request, polling = false)
            "create" -> create(account, request)
            "delete" -> note(account, request.required("object_id")).let { note ->
                checkVersion(note, request)
                if (request.flag("recycle") == false) remove(note) else { note.recycle = true; touch(note) }
                buildJsonObject { put("object_id", note.id) }
            }
            "copy" -> copy(account, request)
            "download" -> note(account, request.required("object_id")).let { note ->
                if (note.encrypt) requireToken(note, session, request)
                val file = note.attachments[request.required("file_id")] ?: throw DsmError(INVALID_PARAMETER)
                Download(file.bytes, file.type)
            }
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        "SYNO.NoteStation.Note.Encrypt" -> when (method) {
            "create" -> note(account, request.required("object_id")).let { note ->
                if (!note.encrypt || note.password == null || note.password != request.text("password")) throw DsmError(ENCRYPTION_STATE)
                val duration = (request.number("duration") ?: 120).coerceIn(1, 3600)
                val token = randomHex(16)
                tokens[token] = Token(note.id, session, System.currentTimeMillis() + duration * 1000)
                buildJsonObject { put("token", token); put("duration", duration) }
            }
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        "SYNO.NoteStation.Note.Polling" -> when (method) {
            // The upload is done at once; its task then reports it finished with the result.
            "set" -> {
                val taskId = randomHex(8)
                tasks[taskId] = Task(session, set(account, session, request, polling = true))
                buildJsonObject { put("task_id", taskId) }
            }
            "set_status" -> task(session, request).let { buildJsonObject { put("finish", true); put("data", it.result) } }
            "set_stop" -> {
                task(session, request)
                tasks.remove(request.required("task_id"))
                JsonObject(emptyMap())
            }
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        "SYNO.NoteStation.Shortcut" -> when (method) {
            "list" -> {
                val own = shortcuts.filter { it.owner == account }
                val offset = (request.number("offset") ?: 0).toInt().coerceIn(0, own.size)
                val limit = (request.number("limit") ?: own.size.toLong()).toInt().coerceAtLeast(0)
                buildJsonObject {
                    putJsonArray("shortcuts") {
                        own.drop(offset).take(limit).forEach { add(buildJsonObject { put("id", it.id); put("category", it.category) }) }
                    }
                    put("total", own.size)
                    put("offset", offset)
                }
            }
            "set" -> {
                val id = request.required("object_id")
                val category = when {
                    notes[id]?.owner == account -> "note"
                    notebooks[id]?.owner == account -> "notebook"
                    else -> throw DsmError(NOTE_MISSING)
                }
                if (shortcuts.none { it.owner == account && it.id == id }) shortcuts += Shortcut(account, id, category)
                JsonObject(emptyMap())
            }
            "delete" -> {
                val id = request.required("object_id")
                shortcuts.removeAll { it.owner == account && it.id == id }
                JsonObject(emptyMap())
            }
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        // Smart notebooks (saved searches) are not kept here, so none is found.
        "SYNO.NoteStation.Smart" -> when (method) {
            "get" -> { request.required("object_id"); throw DsmError(NOTEBOOK_MISSING) }
            else -> throw DsmError(NO_SUCH_METHOD)
        }
        else -> throw DsmError(NO_SUCH_API)
    }

    /** An account's first init gives it its default notebook. */
    private fun init(account: String): JsonObject {
        val default = notebooks.values.firstOrNull { it.owner == account && it.isDefault }
            ?: Notebook(newId(), account, "My Notebook", true).also { notebooks[it.id] = it }
        return buildJsonObject { put("default_notebook", default.id) }
    }

    private fun list(account: String, request: DsmRequest): JsonObject {
        val parent = request.text("parent_id")
        val since = (request.structure("filter") as? JsonObject)?.get("mtime_start")?.let { (it as? JsonPrimitive)?.longOrNull ?: throw DsmError(INVALID_PARAMETER) }
        val order = when (request.text("sort_by") ?: "mtime") {
            "mtime" -> compareBy<Note> { it.mtime }
            "ctime" -> compareBy { it.ctime }
            "title" -> compareBy { it.title }
            else -> throw DsmError(INVALID_PARAMETER)
        }.thenBy { it.id }
        val matching = notes.values.filter { it.owner == account && (parent == null || it.parentId == parent) && (since == null || it.mtime >= since) }
            .sortedWith(if (request.text("sort_direction") == "asc") order else order.reversed())
        val offset = (request.number("offset") ?: 0).toInt().coerceIn(0, matching.size)
        val limit = (request.number("limit") ?: matching.size.toLong()).toInt().coerceAtLeast(0)
        return buildJsonObject {
            putJsonArray("notes") { matching.drop(offset).take(limit).forEach { add(json(it, detail = false)) } }
            put("total", matching.size)
            put("offset", offset)
        }
    }

    private fun create(account: String, request: DsmRequest): JsonObject {
        val parent = notebook(account, request.required("parent_id"))
        val note = Note(newId(), account, parent.id, request.text("title").orEmpty(), request.text("content").orEmpty(), request.text("brief").orEmpty())
        note.encrypt = request.flag("encrypt") ?: false
        notes[note.id] = note
        return json(note, detail = false)
    }

    /**
     * Note.set (versions 1 and 3, form or multipart) and Note.Polling.set: fields, parent, encrypt flag and
     * attachment actions ("create" takes the file part its spec names, "delete" a file id). Everything is
     * checked before anything changes. Attachment writes on an encrypted note take a token from
     * Note.Encrypt.create; Polling.set is for encrypted notes only.
     */
    private fun set(account: String, session: String, request: DsmRequest, polling: Boolean): JsonObject {
        val note = note(account, request.required("object_id"))
        if (note.recycle) throw DsmError(NOTE_RECYCLED)
        checkVersion(note, request)
        val parent = request.text("parent_id")?.let { notebook(account, it) }
        val actions = when (val value = request.structure("attachment")) {
            null -> emptyList()
            is JsonArray -> value.map { it as? JsonObject ?: throw DsmError(INVALID_PARAMETER) }
            is JsonObject -> listOf(value)
            else -> throw DsmError(INVALID_PARAMETER)
        }
        if (polling && !note.encrypt) throw DsmError(ENCRYPTION_STATE)
        if (note.encrypt && actions.isNotEmpty()) requireToken(note, session, request)
        val created = mutableListOf<Attachment>()
        val deleted = mutableListOf<String>()
        actions.forEach { action ->
            when (action.text("action")) {
                "create" -> {
                    val part = request.files[action.text("name") ?: "file0"] ?: throw DsmError(MISSING_PARAMETER)
                    created += Attachment(newId(), part.fileName, part.type, part.bytes, action.text("ref").orEmpty())
                }
                "delete" -> deleted += action.text("file_id")?.takeIf { it in note.attachments } ?: throw DsmError(INVALID_PARAMETER)
                else -> throw DsmError(INVALID_PARAMETER)
            }
        }
        val encrypt = request.flag("encrypt")
        parent?.let { note.parentId = it.id }
        request.text("title")?.let { note.title = it }
        request.text("content")?.let { note.content = it }
        request.text("brief")?.let { note.brief = it }
        encrypt?.let { note.encrypt = it; if (!it) note.password = null }
        deleted.forEach { note.attachments.remove(it) }
        created.forEach { note.attachments[it.id] = it }
        touch(note)
        return json(note, detail = false)
    }

    /**
     * A copy gets a new id and copies of the attachments. Unless recycle=false it moves its source to the
     * recycle bin. With encrypt=true the copy's password is new_password; an encrypted source's
     * old_password, when sent, must be its password.
     */
    private fun copy(account: String, request: DsmRequest): JsonObject {
        val source = note(account, request.required("object_id"))
        if (source.recycle) throw DsmError(NOTE_RECYCLED)
        checkVersion(source, request)
        val parent = request.text("parent_id")?.let { notebook(account, it).id } ?: source.parentId
        request.text("old_password")?.let { if (source.encrypt && it != source.password) throw DsmError(ENCRYPTION_STATE) }
        val copy = Note(
            newId(), account, parent, request.text("title") ?: source.title,
            request.text("content") ?: source.content, request.text("brief") ?: source.brief
        )
        copy.encrypt = request.flag("encrypt") ?: source.encrypt
        copy.password = if (copy.encrypt) request.text("new_password") ?: source.password else null
        source.attachments.values.forEach { file -> file.copy(id = newId()).let { copy.attachments[it.id] = it } }
        notes[copy.id] = copy
        if (request.flag("recycle") != false) { source.recycle = true; touch(source) }
        return json(copy, detail = false)
    }

    private fun deleteNotebook(book: Notebook, recursive: Boolean): JsonObject {
        val inside = notes.values.filter { it.parentId == book.id }
        if (inside.isNotEmpty() && !recursive) throw DsmError(INVALID_PARAMETER)
        inside.forEach(::remove)
        notebooks.remove(book.id)
        shortcuts.removeAll { it.id == book.id }
        return buildJsonObject { put("object_id", book.id) }
    }

    private fun remove(note: Note) {
        notes.remove(note.id)
        shortcuts.removeAll { it.id == note.id }
        tokens.values.removeAll { it.noteId == note.id }
    }

    private fun checkVersion(note: Note, request: DsmRequest) {
        if (request.flag("check_conflict") == true && request.text("ver") != note.ver) throw DsmError(VERSION_CONFLICT)
    }

    private fun requireToken(note: Note, session: String, request: DsmRequest) {
        tokens.values.removeAll { it.expires < System.currentTimeMillis() }
        val token = tokens[request.text("token").orEmpty()]
        if (token == null || token.noteId != note.id || token.session != session) throw DsmError(ENCRYPTION_STATE)
    }

    private fun task(session: String, request: DsmRequest): Task =
        tasks[request.required("task_id")]?.takeIf { it.session == session } ?: throw DsmError(INVALID_PARAMETER)

    private fun touch(note: Note) {
        val previous = note.ver
        while (note.ver == previous) note.ver = randomHex(8)
        note.mtime = now()
    }

    private fun notebook(account: String, id: String) = notebooks[id]?.takeIf { it.owner == account } ?: throw DsmError(NOTEBOOK_MISSING)
    private fun note(account: String, id: String) = notes[id]?.takeIf { it.owner == account } ?: throw DsmError(NOTE_MISSING)

    private fun json(book: Notebook) = buildJsonObject {
        put("object_id", book.id)
        put("title", book.title)
        put("ctime", book.ctime)
        put("mtime", book.mtime)
        put("note_count", notes.values.count { it.parentId == book.id && !it.recycle })
        put("is_default", book.isDefault)
        put("perm", book.permission)
        putJsonObject("owner") { put("display_name", book.owner) }
    }

    private fun json(note: Note, detail: Boolean) = buildJsonObject {
        put("object_id", note.id)
        put("parent_id", note.parentId)
        put("title", note.title)
        put("brief", note.brief)
        put("ver", note.ver)
        put("ctime", note.ctime)
        put("mtime", note.mtime)
        put("recycle", note.recycle)
        put("encrypt", note.encrypt)
        put("perm", note.permission)
        putJsonObject("owner") { put("display_name", note.owner) }
        if (detail) {
            put("content", note.content)
            putJsonObject("attachment") {
                note.attachments.values.forEach { file ->
                    putJsonObject(file.id) {
                        put("name", file.name)
                        put("type", file.type)
                        put("size", file.bytes.size)
                        put("md5", file.md5)
                        put("ref", file.ref)
                    }
                }
            }
        }
    }

    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    private companion object {
        fun now() = System.currentTimeMillis() / 1000
        fun newId() = randomHex(8)
    }
}

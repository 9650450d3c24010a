package com.norrovel.app

import android.app.Application
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's NAS client against the stand-in NAS (stubs/nas), started as its own process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NasConnectionTest {
    companion object {
        private lateinit var nas: Process
        private lateinit var origin: String

        @BeforeClass
        @JvmStatic
        fun startNas() {
            // The process's stderr goes to the test's own output; stdout is kept for the ready
            // line read below.
            nas = ProcessBuilder(
                System.getProperty("nas.stand-in"), "--account", "ada:lovelace", "--quickconnect-id", "norrovel-test",
                "--nas-port", "0", "--until-stdin-closes"
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // Blocks until the process prints its first line. A null line means the process ended
            // before printing, and the class then fails.
            val ready = nas.inputStream.bufferedReader().readLine() ?: error("the stand-in NAS did not start")
            origin = checkNotNull(Regex("https://127\\.0\\.0\\.1:\\d+").find(ready)).value
        }

        @AfterClass
        @JvmStatic
        fun stopNas() {
            nas.destroy()
            nas.waitFor()
        }
    }

    private val commit = JSONObject().put("device", "Bright Note")

    @Test
    fun quickConnectIdResolvesToTheNasWhereOnlyTheRightPasswordLogsIn() {
        // The probe accepts a candidate only if its API list has SYNO.API.Auth. The ID is passed
        // in mixed case and the lowercase origin is expected back, so the ID must match despite
        // its case.
        val route = QuickConnectResolver().resolve("NorroVel-Test") { DsmClient(it).discover().containsKey("SYNO.API.Auth") }
        assertEquals(origin, route)
        val client = DsmClient(route, "ada")
        val auth = client.discover().getValue("SYNO.API.Auth")
        // A wrong password must fail with safeCode 400 before the right password gives a session.
        assertEquals(400, assertThrows(DsmApiException::class.java) { client.login("ada", "wrong", auth) }.safeCode)
        val session = client.login("ada", "lovelace", auth)
        assertEquals(1, NoteStationReadRepository(client, client.discover(), session).notebooks().size)
    }

    @Test
    fun noteIsListedReadAndSavedButAStaleVersionIsRefused() {
        val client = DsmClient(origin, "ada")
        val apis = client.discover()
        val session = client.login("ada", "lovelace", apis.getValue("SYNO.API.Auth"))
        val notes = NoteStationReadRepository(client, apis, session)
        val noteApi = apis.getValue("SYNO.NoteStation.Note")
        val book = notes.notebooks().first()
        val id = client.writeNote("create", session, noteApi, mapOf(
            "parent_id" to book.id, "title" to "Plan", "content" to "<p>first</p>", "brief" to "first", "encrypt" to false, "commit_msg" to commit
        )).getString("object_id")
        assertEquals(book.id, notes.allNotes().single { it.id == id }.parentId)
        val first = notes.note(id)
        assertEquals("<p>first</p>", first.html)

        fun save(version: String?, html: String) = client.writeNote("set", session, noteApi, mapOf(
            "object_id" to id, "ver" to version, "check_conflict" to true, "title" to "Plan", "content" to html, "brief" to "", "commit_msg" to commit
        ))
        save(first.version, "<p>second</p>")
        val saved = notes.note(id)
        assertEquals("<p>second</p>", saved.html)
        assertNotEquals(first.version, saved.version)
        // first.version is stale after the save above, so this write must throw and leave the note
        // unchanged.
        assertThrows(DsmApiException::class.java) { save(first.version, "<p>stale</p>") }
        assertEquals(saved, notes.note(id))
    }
}

package com.norrovel.app

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The stand-in NAS process (stubs/nas) for one test class, seeded through the app's own client. */
class StandInNas {
    /**
     * Port 0 lets the OS pick a free port. The process runs until its stdin closes or stop()
     * destroys it.
     */
    private val process = ProcessBuilder(
        System.getProperty("nas.stand-in"), "--account", "ada:lovelace", "--account", "grace:hopper", "--quickconnect-id", "norrovel-test", "--nas-port", "0", "--until-stdin-closes"
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    /**
     * The first line of stdout must name the https origin. If the process exits first, readLine
     * gives null and the error is raised; if the line has no origin, checkNotNull throws.
     */
    val origin = checkNotNull(Regex("https://127\\.0\\.0\\.1:\\d+").find(process.inputStream.bufferedReader().readLine() ?: error("the stand-in NAS did not start"))).value
    val client = DsmClient(origin, "ada")
    val apis = client.discover()
    val session = client.login("ada", "lovelace", apis.getValue("SYNO.API.Auth"))
    val read = NoteStationReadRepository(client, apis, session)
    private val commit = JSONObject().put("device", "Bright Note")

    fun notebook(title: String): String =
        client.writeNote("create", session, apis.getValue("SYNO.NoteStation.Notebook"), mapOf("title" to title, "commit_msg" to commit), version = 2).getString("object_id")

    fun note(parent: String, title: String, html: String): String = client.writeNote("create", session, apis.getValue("SYNO.NoteStation.Note"), mapOf(
        "parent_id" to parent, "title" to title, "content" to html, "brief" to "", "encrypt" to false, "commit_msg" to commit
    )).getString("object_id")

    fun edit(id: String, html: String) = client.writeNote("set", session, apis.getValue("SYNO.NoteStation.Note"), mapOf(
        "object_id" to id, "ver" to read.note(id).version, "check_conflict" to true, "title" to read.note(id).title, "content" to html, "brief" to "", "commit_msg" to commit
    ))

    fun recycle(id: String) = client.writeNote("delete", session, apis.getValue("SYNO.NoteStation.Note"), mapOf("object_id" to id))

    fun favorite(id: String) = client.writeNote("set", session, apis.getValue("SYNO.NoteStation.Shortcut"), mapOf("object_id" to id), version = 1)

    /**
     * waitFor returns only once the process has exited, so the next class starts a new one.
     */
    fun stop() { process.destroy(); process.waitFor() }

    companion object {
        val app: Application get() = ApplicationProvider.getApplicationContext()

        /** Runs the main looper (where view-model coroutines resume) until [done] holds. */
        fun await(done: () -> Boolean) {
            // The deadline is 60 seconds. The main looper is idled every 20 ms until then.
            val until = System.currentTimeMillis() + 60_000
            while (!done()) {
                check(System.currentTimeMillis() < until) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
            }
        }

        /** Logs in as the connect screen does, through ConnectionViewModel.connect. */
        fun login() {
            PrivacyPreferences(app).choose(true)
            val vm = ConnectionViewModel(app)
            vm.connect("norrovel-test", "ada", "lovelace")
            // The wait ends on any state past Connecting. The check then fails with that state as
            // its message.
            await { vm.state.value !is ConnectionState.Connecting }
            check(vm.state.value is ConnectionState.Ready) { vm.state.value }
        }

        /**
         * The live connection outlives a test in the sandbox, as it would outlive an activity in a process; so does
         * the view-model factory, which would build the default-factory models on an earlier test's application.
         */
        fun newProcess() {
            LiveConnection.clear()
            // The private cached instance is nulled through reflection, so the next access builds
            // a fresh factory.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }

        /** Each test has its own application and files; the database cache must not outlive it. */
        @Suppress("UNCHECKED_CAST")
        fun closeDatabases() {
            val field = NorroVelDatabase::class.java.getDeclaredField("instances").apply { isAccessible = true }
            (field.get(null) as MutableMap<String, NorroVelDatabase>).apply { values.forEach { it.close() }; clear() }
            // This also drops the connection that was bound to the closed databases.
            LiveConnection.clear()
        }
    }
}

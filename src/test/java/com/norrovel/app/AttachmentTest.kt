/*
 * Exercises attachments against a StandInNas shared by the whole class. It covers phone notes
 * through AttachmentPanel and the editor's insert menu, NAS notes through the download and upload
 * transfer queue, a sync whose session changes mid-run, and encrypting a NAS note with its file.
 * Background work is started off the main thread by call, or in the transfer service by
 * runTransferJob, while waitFor keeps the main looper turning so UI and database updates land.
 * After each test, the databases are closed and FileProvider's static cache is cleared, so the
 * next test starts on fresh files.
 */
package com.norrovel.app

import android.Manifest
import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.norrovel.shared.AppearanceSettings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Attachments of phone and NAS notes, and a NAS note encrypted with its attachments, beside the stand-in NAS. */
@RunWith(RobolectricTestRunner::class)
class AttachmentTest {
    companion object {
        private lateinit var nas: StandInNas
        private lateinit var home: String

        /**
         * home is the id of the first notebook the NAS returns, and the NAS tests create their
         * notes in it.
         */
        @BeforeClass @JvmStatic fun start() { nas = StandInNas(); home = nas.read.notebooks().first().id }

        @AfterClass @JvmStatic fun stop() = nas.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    /** Each test has its own files: FileProvider's cached roots must not outlive it either. */
    @After fun close() {
        // Closes the databases, then empties FileProvider's private static sCache map by
        // reflection, so the next getUriForFile reads the provider's roots again.
        StandInNas.closeDatabases()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private val app get() = StandInNas.app
    private fun db() = NorroVelDatabase.get(app)
    /**
     * getValue throws if the NAS has no entry for the note API.
     */
    private val noteApi get() = nas.apis.getValue("SYNO.NoteStation.Note")

    /** Runs app code off the main thread, as the panel does, while the main looper turns. */
    private fun <T> call(block: suspend CoroutineScope.() -> T): T {
        // The block runs on the IO dispatcher. Once it has completed, the await inside runBlocking
        // returns its value or rethrows its failure into the test.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        StandInNas.await { job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * Produces lowercase hex with two digits per byte, so the 16 digest bytes give 32 characters
     * to compare with the md5 the NAS lists.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A file as the document picker hands it over: a content URI with its name and size. */
    private fun picked(name: String, bytes: ByteArray): Uri =
        FileProvider.getUriForFile(app, "${app.packageName}.files", File(app.cacheDir, "capture/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })

    /** Seeds an attachment on the stand-in NAS with the multipart Note.set the app uploads with. */
    private fun attach(noteId: String, bytes: ByteArray) {
        val file = File.createTempFile("seed", ".pdf").apply { writeBytes(bytes); deleteOnExit() }
        // Sent against the note's current version with conflict checking on; the single create
        // entry named file0 refers to the uploaded file, which arrives as plan.pdf.
        nas.client.uploadFile(nas.session, noteApi, mapOf(
            "object_id" to noteId, "ver" to nas.read.note(noteId).version, "check_conflict" to true,
            "attachment" to JSONArray().put(JSONObject().put("action", "create").put("format", "raw").put("name", "file0").put("rotate", false)),
            "commit_msg" to JSONObject().put("device", "Bright Note")
        ), file, "plan.pdf", "application/pdf")
    }

    /**
     * Reads the note back through the Note API's get, unwraps the body and parses its attachment
     * list, so assertions see what the NAS itself holds.
     */
    private fun nasFiles(noteId: String) =
        AttachmentProtocol.parse(NoteBodyParser.unwrap(nas.client.writeNote("get", nas.session, noteApi, mapOf("object_id" to noteId))))

    /** Waits as the compose rule does, with the main looper running as the app's main thread would. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun sync() {
        // Creates a new view model each time; the helper returns only once the state says the run
        // is no longer going.
        val vm = SyncCenterViewModel(app)
        vm.sync()
        StandInNas.await { !vm.state.value.running }
    }

    /** The queued transfers run as the scheduled AttachmentTransferService job runs them. */
    private fun runTransferJob() {
        // Fails early if nothing scheduled the transfer job, instead of running the service by
        // hand for work the app never queued.
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == AttachmentTransferJob.ID })
        val service = Robolectric.buildService(AttachmentTransferService::class.java).create().get()
        // JobParameters is built by reflection through its widest constructor, with every Int set
        // to the job's ID, every Boolean false, every Long 0 and everything else null.
        val params = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.let { constructor ->
            constructor.newInstance(*constructor.parameterTypes.map { type -> when (type) {
                Int::class.java -> AttachmentTransferJob.ID as Any; Boolean::class.java -> false; Long::class.java -> 0L; else -> null
            } }.toTypedArray()) as JobParameters
        }
        // onStartJob returning true means the work continues after the call returns, so the test
        // then waits until no transfer is queued or running.
        assertTrue(service.onStartJob(params))
        StandInNas.await { runBlocking { db().transfers().all().none { it.state in setOf("queued", "running") } } }
    }

    @Test
    fun phoneNoteAttachmentIsPickedListedOpenedAndDeletedAndARecordingBecomesOne() {
        val db = NorroVelDatabase.local(app)
        runBlocking { db.notes().upsert(NoteEntity("phone-att", null, "Trip", "<p>tickets</p>", null, 1, "local")) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent { AttachmentPanel("phone-att", db, onDismiss = {}) }
        val shadow = shadowOf(activity.get())

        compose.onNodeWithText("添加附件").performClick()
        val bytes = "boarding pass ".repeat(200).toByteArray()
        // Hands the picker's result back to the activity as a content URI for the written file.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked("ticket.pdf", bytes)))
        waitFor { compose.onAllNodes(hasText("ticket.pdf")).fetchSemanticsNodes().isNotEmpty() }
        val item = runBlocking { db.attachments().forNote("phone-att") }.single()
        val stored = checkNotNull(AttachmentFiles.localFile(app, item.localRelativePath))
        assertArrayEquals(bytes, stored.readBytes())

        compose.onNodeWithText("ticket.pdf").performClick()
        // Takes the first started activity that views a file; it must point at the app's own
        // provider and serve the same bytes.
        val view = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("${app.packageName}.files", view.data?.authority)
        assertArrayEquals(bytes, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })

        compose.onNodeWithText("删除").performClick()
        // The first tap asks to delete, and the second hits the last node with that label, the one
        // shown to confirm.
        compose.onAllNodes(hasText("删除")).onLast().performClick()
        // Both the database row and the stored file must be gone.
        waitFor { runBlocking { db.attachments().forNote("phone-att").isEmpty() } && !stored.exists() }

        // The microphone is a device: the test speaks into the file the recorder writes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("录音").performClick()
        compose.onNodeWithText("开始录音").performClick()
        // The recorder has created exactly one file whose name starts with the recording prefix,
        // and the 4000 bytes written there are the size the saved attachment must report.
        File(app.cacheDir, "capture").listFiles()!!.single { it.name.startsWith("录音-") }.writeBytes(ByteArray(4000) { it.toByte() })
        compose.onNodeWithText("停止录音").performClick()
        compose.onNodeWithText("保存").performClick()
        waitFor { runBlocking { db.attachments().forNote("phone-att").isNotEmpty() } }
        val recording = runBlocking { db.attachments().forNote("phone-att") }.single()
        assertEquals("audio/mp4" to 4000L, recording.mimeType to recording.size)
        waitFor { compose.onAllNodes(hasText(recording.name)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test @Config(shadows = [EditorPage::class])
    fun eachInsertFromTheEditorsMenuStartsOnePickerWhosePickIsAttachedToTheNote() {
        StandInNas.newProcess()
        val db = NorroVelDatabase.local(app)
        runBlocking { db.notes().upsert(NoteEntity("phone-pic", null, "Trip", "<p>view</p>", null, 1, "local")) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Runs the whole app UI in local mode, with EditorPage installed as a shadow by the Config
        // above.
        activity.setContent { AppRoot(AppearanceSettings(), localMode = true) {} }
        val shadow = shadowOf(activity)
        // Matches on text or content description, since icon buttons carry only a description.
        fun tap(text: String) {
            waitFor { compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasText(text) or hasContentDescription(text))[0].performClick()
        }
        tap("Trip")
        tap("编辑")
        // Pairs each menu entry with the one MIME type its picker must ask for.
        for ((kind, type) in listOf("图片" to "image/*", "文件" to "*/*", "视频" to "video/*")) {
            tap("插入")
            tap(kind)
            val pickers = mutableListOf<Intent>()
            // Intents are drained while waiting and once more after the UI idles, so a second
            // picker started late is also counted and fails the assertion below.
            waitFor { pickers += generateSequence { shadow.nextStartedActivityForResult?.intent }; pickers.isNotEmpty() }
            compose.waitForIdle()
            pickers += generateSequence { shadow.nextStartedActivityForResult?.intent }
            assertEquals(listOf(listOf(type)), pickers.map { it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList() })

            shadow.receiveResult(pickers.single(), Activity.RESULT_OK, Intent().setData(picked("$kind.png", ByteArray(3000) { it.toByte() })))
            // The pick must become an attachment of the note, and the 本机附件 label must be gone
            // before the next round.
            waitFor { runBlocking { db.attachments().forNote("phone-pic") }.any { it.name == "$kind.png" } && compose.onAllNodes(hasText("本机附件")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun nasAttachmentDownloadsThroughTheQueueCheckedAndItsDeleteRemovesItOnTheNas() {
        val id = nas.note(home, "Files", "<p>files</p>")
        val bytes = ByteArray(70_000) { (it * 31).toByte() }
        // The file is attached on the NAS before the app logs in, so the first sync and refresh
        // have to discover it.
        attach(id, bytes)
        StandInNas.login()
        sync()
        call { refreshNasAttachments(app, db(), id) }
        val listed = runBlocking { db().attachments().forNote(id) }.single()
        // The attachment is listed from the NAS but not yet downloaded: its state is remote and it
        // has no local path.
        assertEquals("remote" to null, listed.state to listed.localRelativePath)

        call { EnqueueDownloadTransfer(app, db(), listed)() }
        runTransferJob()
        val downloaded = checkNotNull(runBlocking { db().attachments().get(listed.id) })
        assertEquals("ready", downloaded.state)
        val file = checkNotNull(AttachmentFiles.localFile(app, downloaded.localRelativePath))
        // The downloaded file's digest and length must match what the NAS lists for it.
        assertEquals(nasFiles(id).single().md5 to bytes.size.toLong(), md5(file.readBytes()) to file.length())

        var deleted: NoteEntity? = null
        // deleted receives the note record that the removal hands back, and its remoteVersion must
        // equal the NAS note's version after the delete.
        call { removeAttachment(true, app, db(), downloaded, id, { deleted = it }, true) }
        assertEquals(emptyList<Any>(), nasFiles(id))
        assertEquals(emptyList<Any>(), runBlocking { db().attachments().forNote(id) })
        assertEquals(nas.read.note(id).version, deleted?.remoteVersion)
        assertFalse(file.exists())
    }

    @Test
    fun uploadOfANasNotesAttachmentRunsToItsResult() {
        val id = nas.note(home, "Minutes", "<p>minutes</p>")
        StandInNas.login()
        sync()
        val bytes = "agreed: ship it\n".repeat(300).toByteArray()
        // Invoked with the call's own coroutine scope; the import must yield exactly one
        // attachment.
        val item = call { ImportAttachments(db(), id, true, listOf(picked("minutes.txt", bytes)), app)(this) }.single()
        // Opened again before the upload, the note keeps the file that only the phone holds.
        call { NasAttachments(app, db()).openFresh(id) }
        // The row is compared whole, so any field the reopen rewrote would fail here.
        assertEquals(item, runBlocking { db().attachments().get(item.id) })
        call { enqueueUpload(app, db(), item) }
        runTransferJob()

        // The NAS holds the file, but under the name the upload's blanked file-name sanitiser gives it, so the
        // app cannot match it to its attachment and leaves the upload for the user to check.
        val onNas = nasFiles(id).single()
        assertEquals(md5(bytes) to bytes.size.toLong(), onNas.md5 to onNas.size)
        assertEquals("uploadUnknown", runBlocking { db().attachments().get(item.id) }?.state)
        val task = runBlocking { db().transfers().get("upload:${item.id}") }
        assertEquals("blocked" to "上传结果待核对，请刷新附件列表", task?.state to task?.message)
    }

    @Test
    fun aSyncWhoseAttachmentQueueStopsOnANewSessionEndsSoTheNextSyncRuns() {
        val id = nas.note(home, "Agenda", "<p>agenda</p>")
        StandInNas.login()
        sync()
        val item = call { ImportAttachments(db(), id, true, listOf(picked("agenda.txt", ByteArray(100))), app)(this) }.single()
        call { enqueueUpload(app, db(), item) }
        val vm = SyncCenterViewModel(app)
        // Holding NasOperations.mutex keeps the sync waiting, which leaves room to swap the
        // session while the run is pending.
        runBlocking { NasOperations.mutex.lock() }
        vm.sync()
        // The account's session is replaced while the run waits, as a reconnect replaces it: the queue stops.
        LiveConnection.session = LiveConnection.session!!.copy()
        NasOperations.mutex.unlock()
        StandInNas.await { !vm.state.value.running }
        // A second sync must start and end as well, and the attachment is still uploadUnknown
        // afterwards.
        vm.sync()
        StandInNas.await { !vm.state.value.running }
        assertEquals("uploadUnknown", runBlocking { db().attachments().get(item.id) }?.state)
    }

    @Test
    fun nasNoteEncryptedThroughTheNasEndsAsOneEncryptedNoteWithItsAttachments() {
        val id = nas.note(home, "Vault", "<p>the code</p>")
        val bytes = ByteArray(5_000) { (it % 251).toByte() }
        attach(id, bytes)
        StandInNas.login()
        sync()
        val vm = LibraryViewModel(app)
        // Encrypts the synced note with the pin, and the notice it posts marks the end of the
        // operation.
        vm.encryptNas(id, "pin42")
        StandInNas.await { vm.operationNotice.value != null }
        assertEquals(OperationNotice("当前 NAS 笔记已加密", successful = true), vm.operationNotice.value)

        val vault = nas.read.allNotes().single { it.title == "Vault" }
        // Encryption gives the note a new id on the NAS and marks it as encrypted.
        assertTrue(vault.id != id && vault.encrypted == true)
        // The stored HTML decrypts with the same pin back to the original body.
        assertEquals("<p>the code</p>", EncryptedNoteBody.decrypt(nas.read.note(vault.id).html, "pin42"))
        val file = nasFiles(vault.id).single()
        // The attachment moved with the note intact, with the same digest and size.
        assertEquals(md5(bytes) to bytes.size.toLong(), file.md5 to file.size)
        // Locally the old id is gone and the new note is clean, so nothing is left waiting to
        // sync.
        assertNull(runBlocking { db().notes().get(id) })
        assertEquals("clean", runBlocking { db().notes().get(vault.id) }?.syncState)
    }
}

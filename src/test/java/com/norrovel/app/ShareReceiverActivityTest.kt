package com.norrovel.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A share from another app, saved through ShareReceiverActivity into the phone database. The
 * activities are named, not referenced: ShareReceiverActivity stays out of the build until
 * MainActivity, which it opens after a save, compiles; until then these tests are skipped.
 */
@RunWith(RobolectricTestRunner::class)
class ShareReceiverActivityTest {
    /**
     * This rule is empty because each test launches its own activity through ActivityScenario,
     * with its own intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every use calls NorroVelDatabase.local again.
     */
    private val db get() = NorroVelDatabase.local(context)

    /** Serves one text file, as a sharing app's provider does. */
    class SharedFile : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("report.txt", 5L)) }
        // The file is rewritten on every open and the uri is ignored, so any read gets "hello".
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "report.txt").apply { writeText("hello") }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Before
    fun decidePrivacy() {
        // A decision is recorded before launch, with the network not allowed.
        PrivacyPreferences(context).choose(false)
    }

    private fun share(configure: Intent.() -> Unit) = ActivityScenario.launch<ShareReceiverActivity>(
        Intent(context, ShareReceiverActivity::class.java).setAction(Intent.ACTION_SEND).apply(configure),
    )

    /**
     * The count taken before the share makes the wait end only once a new note exists.
     */
    private fun saveAndWait(before: Int): List<NoteEntity> {
        compose.onNodeWithText("保存到本地").performClick()
        compose.waitUntil(10_000) { runBlocking { db.notes().all().size > before } }
        return runBlocking { db.notes().all() }
    }

    @Test
    fun sharedTextBecomesAPhoneNote() {
        val before = runBlocking { db.notes().all().size }
        share { putExtra(Intent.EXTRA_TEXT, "Groceries\nmilk & <eggs>") }
        // The first line of the text becomes the title.
        val note = saveAndWait(before).single { it.title == "Groceries" }
        assertTrue(NotebookSpaces.isDeviceDraft(note))
        // Each line becomes a paragraph, with &, < and > escaped.
        assertEquals("<p>Groceries</p><p>milk &amp; &lt;eggs&gt;</p>", note.html)
        compose.waitForIdle()
        // nextStartedActivity removes the intent it returns, so it can be read only once.
        assertEquals(MainActivity::class.java.name, shadowOf(context as Application).nextStartedActivity?.component?.className)
    }

    @Test
    fun sharedFileIsStoredAsTheNoteAttachment() {
        // The authority must match the one in the uri shared below.
        Robolectric.setupContentProvider(SharedFile::class.java, "com.example.files")
        val before = runBlocking { db.notes().all().size }
        share { putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/report")) }
        // last, not single, still passes when notes of that title already exist.
        val note = saveAndWait(before).last { it.title == "共享附件" }
        val attachment = runBlocking { db.attachments().forNote(note.id) }.single()
        assertEquals(listOf("report.txt", "text/plain", "ready"), listOf(attachment.name, attachment.mimeType, attachment.state))
        val file = checkNotNull(AttachmentFiles.localFile(context, attachment.localRelativePath))
        // The stored relative path has to resolve inside the attachments folder.
        assertTrue(file.path.startsWith(File(context.filesDir, "attachments").canonicalPath))
        assertEquals("hello", file.readText())
    }

    @Test
    fun shareWithNothingToImportCannotBeSaved() {
        // Blank text and no stream leave nothing to import.
        share { putExtra(Intent.EXTRA_TEXT, "  ") }
        compose.onNodeWithText("没有可导入的内容").assertExists()
        compose.onNodeWithText("保存到本地").assertIsNotEnabled()
    }
}

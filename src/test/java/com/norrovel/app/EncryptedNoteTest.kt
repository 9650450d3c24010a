/*
 * Covers phone notes encrypted with LocalEncryption: their encrypted attachments and a password
 * change. Each test stores a note whose body is encrypted under a password, then imports an
 * attachment through LocalEncryptedAttachments from a file in the cache directory. It then checks
 * the attachment export, deleting an attachment from the dialog, and a password change. Results
 * are read back from the database, the attachment cache and the encryption helpers.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Phone notes encrypted with LocalEncryption: their attachments and their password change. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedNoteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One phone database for all tests in the class.
     */
    private val db = NorroVelDatabase.local(context)

    /**
     * Stores the note before returning it, so an import can attach to it at once.
     */
    private suspend fun encryptedNote(id: String, password: String): NoteEntity =
        NoteEntity(id, null, "Secret", LocalEncryption.encrypt("<p>the plan</p>", password), null, 1, "local").also { db.notes().upsert(it) }

    /**
     * Every call rewrites the same "scan.bin" and returns its file URI.
     */
    private fun source(bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, "scan.bin").apply { writeBytes(bytes) })

    @Test
    fun attachmentImportedIntoAnEncryptedNoteIsExportedDecryptedAndVerified() = runBlocking {
        val note = encryptedNote("enc-attach", "pin42")
        // 17 characters × 500 = 8,500 bytes of repeated plain text.
        val bytes = "attachment bytes ".repeat(500).toByteArray()
        val item = LocalEncryptedAttachments(context, db, note, "pin42").importFile(source(bytes))
        assertEquals("encryptedLocal", item.state)
        val stored = checkNotNull(EncryptedAttachments.cachedFile(context, checkNotNull(item.localRelativePath)))
        // ISO-8859-1 maps each byte to one character, so the plain phrase would show up if the
        // stored file held it unencrypted.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains("attachment bytes"))

        // The export dialog checks the typed password against the note before writing the plain file.
        assertFalse(BrightCrypto.verifyStored("wrong", note.html))
        assertTrue(BrightCrypto.verifyStored("pin42", note.html))
        val exported = ByteArrayOutputStream()
        val refused = ByteArrayOutputStream()
        // The shadow resolver sends anything written to these URIs into the byte streams, so the
        // test can read what the export wrote.
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://picker/exported"), exported)
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("content://picker/refused"), refused)
        EncryptedFiles.exportDecrypted(context, item.localRelativePath!!, "pin42", Uri.parse("content://picker/exported"))
        assertArrayEquals(bytes, exported.toByteArray())
        assertThrows(Exception::class.java) { EncryptedFiles.exportDecrypted(context, item.localRelativePath!!, "wrong", Uri.parse("content://picker/refused")) }
        // With the wrong password the export throws before writing a single byte.
        assertEquals(0, refused.size())
    }

    @Test
    fun deletingAnAttachmentFromTheDialogTakesItsLineOutOfTheEncryptedBody() {
        val (note, item) = runBlocking {
            val note = encryptedNote("enc-delete", "pin42")
            val item = LocalEncryptedAttachments(context, db, note, "pin42").importFile(source("scan".toByteArray()))
            // The body gains a line "name (size bytes)" for the attachment, so the deletion has a
            // line to remove.
            note.copy(html = LocalEncryption.encrypt("<p>the plan</p>\n${item.name} (${item.size} bytes)\n", "pin42")).also { db.notes().upsert(it) } to item
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            EncryptedAttachmentsDialog(note, db, "pin42", false, null, null, {}, {}, {}) {}
        }
        // Taps the last node labelled "删除", then looks it up again and taps the last one found the
        // second time.
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        compose.waitUntil(20_000) { runBlocking { db.attachments().forNote(note.id).isEmpty() } }
        // The deletion must restore the body to its text before the attachment line was added.
        compose.waitUntil(20_000) { runBlocking { LocalEncryption.decrypt(db.notes().get(note.id)!!.html, "pin42") } == "<p>the plan</p>" }
        // The cached encrypted file is removed with the row.
        assertEquals(null, EncryptedAttachments.cachedFile(context, checkNotNull(item.localRelativePath)))
    }

    @Test
    fun passwordChangeReencryptsBodyAndAttachmentsUnderTheNewPassword() = runBlocking {
        val note = encryptedNote("enc-password", "old1")
        // 3,000 bytes cycling through every byte value.
        val bytes = ByteArray(3000) { it.toByte() }
        val item = LocalEncryptedAttachments(context, db, note, "old1").importFile(source(bytes))
        val operations = EncryptedNoteOperations(context, db, false)
        // "abc" is rejected with IllegalArgumentException; the change from "old1" below still
        // succeeds afterwards.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { operations.changeLocalPassword(note, "old1", "abc") } }

        val updated = operations.changeLocalPassword(note, "old1", "new22")
        // The returned note is exactly what was stored.
        assertEquals(updated, db.notes().get(note.id))
        assertEquals("<p>the plan</p>", LocalEncryption.decrypt(updated.html, "new22"))
        assertThrows(Exception::class.java) { LocalEncryption.decrypt(updated.html, "old1") }
        val moved = db.attachments().forNote(note.id).single()
        // The attachment keeps its ID, but its cached file moves: the old path finds nothing
        // afterwards.
        assertEquals(item.id, moved.id)
        val file = checkNotNull(EncryptedAttachments.cachedFile(context, checkNotNull(moved.localRelativePath)))
        // The new file verifies under "new22" and fails under "old1".
        EncryptedAttachmentFile.verify(file, "new22")
        assertThrows(Exception::class.java) { EncryptedAttachmentFile.verify(file, "old1") }
        assertEquals(null, EncryptedAttachments.cachedFile(context, checkNotNull(item.localRelativePath)))
    }
}

/*
 * Drives the app's database through its DAOs. The first test writes and reads each table. The
 * second watches the favorites Flow react to writes. The third builds a version-11 file by hand
 * and reopens it through NorroVelDatabase. activate takes the key that also names that file, and
 * get later opens the same file. That file must come back with its rows intact and a createdAt
 * that can be written.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Each test opens its own file name: NorroVelDatabase caches one instance per name for the process.
// A plain Application stands in for the manifest's, whose start-up jobs are not part of this test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NorroVelDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun localDatabaseReadsBackEachKindOfRow() = runBlocking {
        val db = NorroVelDatabase.local(context)
        val note = NoteEntity("n1", "b1", "Title", "<p>body</p>", null, 10, "local", createdAt = 3)
        db.notes().upsert(note)
        // n2 has a null parent, so it does not count toward b1 below.
        db.notes().upsert(NoteEntity("n2", null, "Loose", "", null, 11, "local"))
        assertEquals(note, db.notes().get("n1"))

        val attachment = AttachmentEntity("a1", "n1", "scan.pdf", "application/pdf", 42, "files/scan.pdf", null, "local")
        db.attachments().upsert(attachment)
        assertEquals(listOf(attachment), db.attachments().forNote("n1"))
        // Counts the attachment rows that point at this path: one here, a1.
        assertEquals(1, db.attachments().pathReferences("files/scan.pdf"))

        val book = NotebookEntity("b1", "Work", "rw", "me", remoteMissing = true)
        db.metadata().saveNotebook(book)
        assertEquals(book, db.metadata().notebook("b1"))
        // Only n1 has b1 as parent, so the count is 1 and n2 is left out.
        assertEquals(1, db.metadata().notebookNoteCount("b1"))

        db.metadata().savePreference(NotePreference("n1", true))
        assertEquals(NotePreference("n1", true), db.metadata().preference("n1"))
        // After the delete, preference() gives null, not a row with favorite false.
        db.metadata().deletePreference("n1")
        assertNull(db.metadata().preference("n1"))

        // save replaces a row with the same id; deleteAttachment drops only that attachment's transfers.
        val kept = AttachmentTransferEntity("upload:a2", "a2", "upload")
        db.transfers().save(AttachmentTransferEntity("upload:a1", "a1", "upload"))
        db.transfers().save(AttachmentTransferEntity("download:a1", "a1", "download"))
        db.transfers().save(kept)
        db.transfers().save(kept.copy(state = "failed", attempts = 2, message = "timeout"))
        assertEquals(kept.copy(state = "failed", attempts = 2, message = "timeout"), db.transfers().get("upload:a2"))
        db.transfers().deleteAttachment("a1")
        assertEquals(listOf("upload:a2"), db.transfers().all().map { it.id })
    }

    @Test
    fun favoritesFlowReEmitsAfterWrite() = runBlocking {
        // favorites comes from the get instance here. The unlimited Channel keeps every emission,
        // so none is lost while the test waits.
        val metadata = NorroVelDatabase.get(context).metadata()
        val seen = Channel<List<NotePreference>>(Channel.UNLIMITED)
        val collector = launch { metadata.favorites().collect { seen.send(it) } }
        withTimeout(10_000) {
            // The first emission is the state before any write, so it cannot hold starred.
            assertFalse(seen.receive().any { it.noteId == "starred" })
            metadata.savePreference(NotePreference("plain", false))
            metadata.savePreference(NotePreference("starred", true))
            var latest = seen.receive()
            // Writes may show up as separate emissions or merged into one, so lists are skipped
            // until one holds starred. plain, saved with false, must still be absent.
            while (latest.none { it.noteId == "starred" }) latest = seen.receive()
            assertFalse(latest.any { it.noteId == "plain" })
        }
        // The collector never ends on its own; without cancel, runBlocking would wait for it
        // forever.
        collector.cancel()
    }

    @Test
    fun version11FileIsUpgradedWithItsRows() = runBlocking {
        val key = "ab".repeat(32)
        NorroVelDatabase.activate(context, key)
        // A helper at schema version 11 whose onCreate builds the version-1 tables and then runs
        // migrations 1→2 through 10→11 in order. The new file therefore matches one that reached
        // version 11 step by step.
        val version11 = object : SupportSQLiteOpenHelper.Callback(11) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // Version 1 held notes and attachments; every later table and column comes from the migrations.
                db.execSQL("CREATE TABLE notes (id TEXT NOT NULL, parentId TEXT, title TEXT NOT NULL, html TEXT NOT NULL, remoteModified INTEGER, localModified INTEGER NOT NULL, syncState TEXT NOT NULL, PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE attachments (id TEXT NOT NULL, noteId TEXT NOT NULL, name TEXT NOT NULL, mimeType TEXT NOT NULL, size INTEGER NOT NULL, localRelativePath TEXT, remoteRef TEXT, state TEXT NOT NULL, PRIMARY KEY(id))")
                with(NorroVelDatabase) {
                    listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                }.forEach { it.migrate(db) }
            }

            // The file is new, so only onCreate runs and this upgrade hook is never needed.
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context).name("norrovel-$key.db").callback(version11).build()
        )
        // Raw SQL fills the columns the migrations added, with no help from the current entities.
        with(helper.writableDatabase) {
            execSQL("INSERT INTO notes (id, parentId, title, html, remoteModified, localModified, syncState, remoteVersion, permission, owner) VALUES (?,?,?,?,?,?,?,?,?,?)", arrayOf<Any?>("n1", "b1", "Title", "<p>x</p>", 5L, 6L, "synced", "v1", "rw", "me"))
            execSQL("INSERT INTO attachments VALUES (?,?,?,?,?,?,?,?)", arrayOf<Any?>("a1", "n1", "photo.jpg", "image/jpeg", 9L, null, "ref", "remote"))
            execSQL("INSERT INTO notebooks (id, name) VALUES (?,?)", arrayOf<Any?>("b1", "Work"))
            execSQL("INSERT INTO note_preferences VALUES (?,?)", arrayOf<Any?>("n1", 1))
            execSQL("INSERT INTO attachment_transfers VALUES (?,?,?,?,?,?)", arrayOf<Any?>("download:a1", "a1", "download", "queued", 0, null))
        }
        // The file is closed before get, so NorroVelDatabase opens it itself and must upgrade it
        // from version 11.
        helper.close()

        val db = NorroVelDatabase.get(context)
        val note = NoteEntity("n1", "b1", "Title", "<p>x</p>", 5, 6, "synced", "v1", "rw", "me", null)
        assertEquals(note, db.notes().get("n1"))
        assertEquals(listOf(AttachmentEntity("a1", "n1", "photo.jpg", "image/jpeg", 9, null, "ref", "remote")), db.attachments().all())
        assertEquals(listOf(NotebookEntity("b1", "Work")), db.metadata().allNotebooks())
        // The stored integer 1 reads back as favorite true.
        assertEquals(NotePreference("n1", true), db.metadata().preference("n1"))
        // The raw row was inserted as queued with 0 attempts and no message. Equality with an
        // entity built from three arguments shows those are its defaults.
        assertEquals(listOf(AttachmentTransferEntity("download:a1", "a1", "download")), db.transfers().all())
        // Writing createdAt and reading it back shows the column exists after the upgrade.
        db.notes().upsert(note.copy(createdAt = 7))
        assertEquals(7L, db.notes().get("n1")?.createdAt)
    }
}

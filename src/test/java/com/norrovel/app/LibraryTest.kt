/*
 * Tests the library of the phone space and, beside a StandInNas, of an account's space. One test
 * fills the phone database and drives MainActivity to check listing, filters, sort order and
 * search. The other two call LibraryViewModel directly through `run`, which waits for the model to
 * go idle and returns its notice. Results are read from the phone database, the account database,
 * preferences and the NAS itself. `newProcess` runs before each test and `closeDatabases` after.
 */
package com.norrovel.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library of the phone space and, beside the stand-in NAS, of an account's space. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun newProcess() = StandInNas.newProcess()

    @After fun close() = StandInNas.closeDatabases()

    private val app get() = StandInNas.app
    /**
     * The phone database, looked up again on every call.
     */
    private fun phone() = NorroVelDatabase.local(app)

    private fun shown(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, scroll: Boolean = true) {
        rule.waitUntil(30_000) { shown(text) }
        rule.onAllNodes(hasText(text) or hasContentDescription(text))[0].apply { if (scroll) performScrollTo() }.performClick()
    }

    /** The titles among [titles] the list shows, top to bottom, once it shows exactly [expected]. */
    private fun listed(titles: List<String>, expected: List<String>) {
        // Gives each shown title with the top edge of its first node and drops titles not on
        // screen. Sorting by that edge yields the list order; for tops Cherry 10, Banana 60, Apple
        // 110, the result is Cherry, Banana, Apple.
        fun order() = titles.mapNotNull { title -> rule.onAllNodes(hasText(title)).fetchSemanticsNodes().firstOrNull()?.let { title to it.boundsInRoot.top } }
            .sortedBy { it.second }.map { it.first }
        // Polls until the visible order is exactly `expected`, so absent and extra titles both
        // count.
        rule.waitUntil(30_000) { order() == expected }
    }

    /** Runs one LibraryViewModel operation to its end and returns its notice. */
    private fun run(vm: LibraryViewModel, action: LibraryViewModel.() -> Unit): OperationNotice {
        vm.action()
        // The operation has ended once `busy` is false; a notice must then be present.
        StandInNas.await { !vm.busy.value }
        return checkNotNull(vm.operationNotice.value)
    }

    /**
     * Uses the notice's message as the failure text, so a failed operation reports why.
     */
    private fun ok(notice: OperationNotice) = assertEquals(notice.message, true, notice.successful)

    private fun note(id: String, parent: String?, title: String, html: String, modified: Long) =
        NoteEntity(id, parent, title, html, null, modified, "local", createdAt = modified)

    @Test
    fun phoneLibraryListsFiltersSortsAndSearchFindsABodyWord() {
        runBlocking {
            phone().metadata().saveNotebook(NotebookEntity("local-book-work", "Work"))
            phone().notes().upsert(note("local-apple", "local-book-work", "Apple", "<p>green</p>", 1_000))
            phone().notes().upsert(note("local-banana", null, "Banana", "<p><strong>yellow</strong> peel</p>", 2_000))
            phone().notes().upsert(note("local-cherry", "local-book-work", "Cherry", "<p>ripe</p>", 3_000))
            phone().metadata().savePreference(NotePreference("local-cherry", true))
        }
        tap("仅在本机使用")
        tap("暂不登录，仅在本机使用")
        rule.waitUntil(30_000) { shown("本地笔记") }
        val all = listOf("Apple", "Banana", "Cherry")
        // The default order is newest first by modification time: 3,000, 2,000, 1,000.
        listed(all, listOf("Cherry", "Banana", "Apple"))
        tap("收藏")
        // Only Cherry has a favorite preference.
        listed(all, listOf("Cherry"))
        tap("Work")
        // Work holds Apple and Cherry; Banana has no notebook.
        listed(all, listOf("Cherry", "Apple"))
        // "全部" clears the narrowing before the sort changes.
        tap("全部")
        tap("笔记排序", scroll = false)
        tap("按标题")
        listed(all, listOf("Apple", "Banana", "Cherry"))

        // Search matches the body's text, never its markup.
        tap("搜索笔记", scroll = false)
        val query = rule.onNode(hasSetTextAction())
        // "strong" occurs only inside Banana's markup, so no note is found.
        query.performTextReplacement("strong")
        rule.waitUntil(30_000) { shown("没有找到笔记") }
        query.performTextReplacement("peel")
        listed(all, listOf("Banana"))
    }

    @Test
    fun phoneActionsAndNotebookManagementChangeThePhoneDatabase() = runBlocking {
        val db = phone()
        db.metadata().saveNotebook(NotebookEntity("local-book-work", "Work"))
        db.notes().upsert(note("local-plan", null, "Plan", "<p>first</p>", 1_000))
        db.notes().upsert(note("local-list", null, "List", "<p>milk</p>", 2_000))
        val vm = LibraryViewModel(app, db)

        // The favorite is stored as a NotePreference.
        ok(run(vm) { favorite("local-plan", true) })
        assertEquals(NotePreference("local-plan", true), db.metadata().preference("local-plan"))
        ok(run(vm) { move("local-list", "local-book-work", false) })
        assertEquals("local-book-work", db.notes().get("local-list")?.parentId)
        // A deleted phone note takes its preference along and is remembered, so no draft import brings it back.
        ok(run(vm) { delete("local-plan", false) })
        assertEquals(null, db.notes().get("local-plan"))
        assertEquals(null, db.metadata().preference("local-plan"))
        // The ID is kept in "deleted-local-notes".
        assertEquals(true, app.getSharedPreferences("deleted-local-notes", 0).getBoolean("local-plan", false))

        ok(run(vm) { createNotebook("Home", false) })
        val home = db.metadata().allNotebooks().single { it.name == "Home" }
        // Renaming Home to " work " fails while a notebook named Work exists.
        assertEquals(false, run(vm) { renameNotebook(home, " work ", false) }.successful)
        ok(run(vm) { renameNotebook(home, "House", false) })
        val house = checkNotNull(db.metadata().notebook(home.id))
        assertEquals("House", house.name)
        val work = checkNotNull(db.metadata().notebook("local-book-work"))
        // Deleting Work fails while it still holds List, which was moved into it above.
        assertEquals(false, run(vm) { deleteNotebook(work, false) }.successful)
        ok(run(vm) { deleteNotebook(house, false) })
        // The emptied notebook was deleted, so only Work is left.
        assertEquals(listOf("Work"), db.metadata().allNotebooks().map { it.name })
    }

    @Test
    fun nasFavoriteMoveCopyUploadAndDeleteChangeTheNasAndTheDatabases() {
        val nas = StandInNas()
        try {
            val home = nas.read.notebooks().first().id
            val work = nas.notebook("Work")
            val plan = nas.note(home, "Plan", "<p>first</p>")
            val list = nas.note(home, "List", "<p>milk</p>")
            StandInNas.login()
            val syncVm = SyncCenterViewModel(app)
            // A full sync first, so the account database holds the NAS notes before the model acts
            // on them.
            syncVm.sync()
            StandInNas.await { !syncVm.state.value.running }
            val db = NorroVelDatabase.get(app)
            val vm = LibraryViewModel(app)

            ok(run(vm) { favorite(plan, true, remote = true) })
            // Reads the shortcuts straight from the NAS API and collects their IDs, proving the
            // favorite reached the NAS and not only the database.
            val shortcuts = nas.client.writeNote("list", nas.session, nas.apis.getValue("SYNO.NoteStation.Shortcut"), mapOf("offset" to 0, "limit" to 100), version = 1)
                .getJSONArray("shortcuts").let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("id") } }
            assertEquals(listOf(plan), shortcuts)
            ok(run(vm) { move(plan, work, true) })
            assertEquals(work, nas.read.note(plan).parentId)
            runBlocking {
                // The favorite and the move are also reflected in the account database.
                assertEquals(true, db.metadata().preference(plan)?.favorite)
                assertEquals(work, db.notes().get(plan)?.parentId)
            }

            // A copy to the phone leaves the NAS note; an upload from the phone leaves the phone note.
            ok(run(vm) { copyLocal(list) })
            val phoneVm = LibraryViewModel(app, phone())
            runBlocking {
                // The phone copy is titled with the suffix " · 副本" and keeps the body.
                assertEquals("<p>milk</p>", phone().notes().all().single { it.title == "List · 副本" }.html)
                phone().notes().upsert(note("local-draft", null, "Draft", "<p>from the phone</p>", 5_000))
            }
            ok(run(phoneVm) { uploadLocalToNas("local-draft", home) })
            val uploaded = nas.read.note(nas.read.notes().single { it.title == "Draft" }.id)
            assertEquals(home to "<p>from the phone</p>", uploaded.parentId to uploaded.html)
            runBlocking {
                // The uploaded note is clean in the account database, and the phone draft is still
                // there.
                assertEquals("clean", db.notes().get(uploaded.id)?.syncState)
                assertEquals("Draft", phone().notes().get("local-draft")?.title)
            }

            ok(run(vm) { delete(list, true) })
            // Deleting List leaves only Plan and the upload among the notes not in the recycle
            // bin, and removes List from the account database.
            assertEquals(setOf(plan, uploaded.id), nas.read.notes().filter { !it.recycled }.map { it.id }.toSet())
            runBlocking { assertEquals(null, db.notes().get(list)) }
        } finally {
            // The extra NAS is stopped even when an assertion fails.
            nas.stop()
        }
    }
}

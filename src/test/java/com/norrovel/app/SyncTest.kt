/*
 * Tests whole-app sync against a NAS process seeded once per class through StandInNas. The seed
 * holds the account's default notebook and Work, the notes Plan, List and Idea, a recycled Old,
 * and List marked as favorite. Before each test newProcess drops the live connection and the
 * view-model factory. After each test closeDatabases closes the cached databases. So tests share
 * the NAS state but not the app state. One test logs in through the UI. The other logs in
 * directly, syncs through SyncCenterViewModel, then runs BackgroundSyncService by hand.
 */
package com.norrovel.app

import android.app.job.JobParameters
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Sync against the stand-in NAS: two notebooks, three live notes, one recycled, one favorite. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        private lateinit var nas: StandInNas
        private lateinit var home: String
        private lateinit var plan: String
        private lateinit var list: String
        private lateinit var idea: String

        @BeforeClass @JvmStatic fun start() {
            nas = StandInNas()
            // The account starts with one notebook; its id becomes home.
            home = nas.read.notebooks().first().id
            val work = nas.notebook("Work")
            plan = nas.note(home, "Plan", "<p>first</p>")
            list = nas.note(work, "List", "<p>milk</p>")
            idea = nas.note(work, "Idea", "<p>later</p>")
            // Old is created and then recycled in one step, so it never exists on the NAS as a
            // live note.
            nas.recycle(nas.note(home, "Old", "<p>gone</p>"))
            nas.favorite(list)
        }

        @AfterClass @JvmStatic fun stop() = nas.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun newProcess() = StandInNas.newProcess()

    @After fun close() = StandInNas.closeDatabases()

    private fun db() = NorroVelDatabase.get(StandInNas.app)

    /**
     * A fresh view model each time. The main looper is run until running turns false, because the
     * view model's coroutines resume there.
     */
    private fun sync() {
        val vm = SyncCenterViewModel(StandInNas.app)
        vm.sync()
        StandInNas.await { !vm.state.value.running }
    }

    @Test
    fun loginSyncsFromTheSyncScreenIntoTheAccountDatabaseAndShowsTheLibrary() {
        fun tap(text: String) {
            rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
        }
        // The consent button comes first. The connect fields are then found by their label text
        // together with a set-text action.
        tap("同意并允许联网")
        rule.onNode(hasSetTextAction() and hasText("QuickConnect ID")).performTextInput("norrovel-test")
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextInput("ada")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("lovelace")
        tap("登录")
        // The settings button marks the library. Waiting for List then shows that the synced notes
        // have reached it.
        rule.waitUntil(60_000) { rule.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("List")).fetchSemanticsNodes().isNotEmpty() }
        runBlocking {
            // The recycled note is kept as removed on the NAS, without its body.
            assertEquals(mapOf("Plan" to "clean", "List" to "clean", "Idea" to "clean", "Old" to "remoteRemoved"), db().notes().all().associate { it.title to it.syncState })
            assertEquals(setOf("My Notebook", "Work"), db().metadata().allNotebooks().map { it.name }.toSet())
            // Of the saved preferences, only List's is favorite, as seeded.
            assertEquals(listOf(list), db().metadata().favorites().first().filter { it.favorite }.map { it.noteId })
        }
    }

    @Test
    fun nextSyncMergesNasChangesUploadsPendingOnesAndTheBackgroundJobPullsToo() = runBlocking {
        StandInNas.login()
        sync()
        nas.edit(plan, "<p>changed on the NAS</p>")
        val phone = checkNotNull(db().notes().get(idea))
        // Idea is changed locally and marked pendingUpload with a fresh localModified. The same
        // sync that pulls Plan's NAS edit must therefore also push this one.
        db().notes().upsert(phone.copy(html = "<p>changed on the phone</p>", syncState = "pendingUpload", localModified = System.currentTimeMillis()))
        sync()
        assertEquals("<p>changed on the NAS</p>", db().notes().get(plan)?.html)
        assertEquals("<p>changed on the phone</p>", nas.read.note(idea).html)

        nas.edit(list, "<p>bread</p>")
        // commit writes synchronously, so the background flag is stored before the service starts.
        StandInNas.app.getSharedPreferences("sync-options", 0).edit().putBoolean("background", true).commit()
        val service = Robolectric.buildService(BackgroundSyncService::class.java).create().get()
        // The widest declared constructor is called by reflection. Every Int slot gets
        // BackgroundSync.ID, so the job id matches, and the other slots get false, 0L or null.
        val params = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.let { constructor ->
            constructor.newInstance(*constructor.parameterTypes.map { type -> when (type) {
                Int::class.java -> BackgroundSync.ID as Any; Boolean::class.java -> false; Long::class.java -> 0L; else -> null
            } }.toTypedArray()) as JobParameters
        }
        assertEquals(true, service.onStartJob(params))
        // onStartJob returned true and works on after returning, so completion is taken from
        // background-status being written.
        StandInNas.await { StandInNas.app.getSharedPreferences("sync-options", 0).getString("background-status", null) != null }
        assertEquals("<p>bread</p>", db().notes().get(list)?.html)
    }
}

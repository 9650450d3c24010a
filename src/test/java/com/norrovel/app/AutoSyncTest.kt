/*
 * Drives the real app in Robolectric to check that foreground auto-sync runs only while the "auto"
 * sync option is on. One StandInNas serves the whole class and is stopped after it. Before each
 * test `newProcess` runs, and after each test the databases are closed. The test logs in through
 * the connect screen and lists a NAS note. It then adds a second note on the NAS and moves the
 * compose clock past five minutes, once with "auto" unset and once with it set. The new note must
 * show only after the second move.
 */
package com.norrovel.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's foreground auto-sync (sync-options/auto) against the stand-in NAS. */
@RunWith(RobolectricTestRunner::class)
class AutoSyncTest {
    companion object {
        private lateinit var nas: StandInNas

        @BeforeClass @JvmStatic fun start() { nas = StandInNas() }

        @AfterClass @JvmStatic fun stop() = nas.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun newProcess() = StandInNas.newProcess()

    @After fun close() = StandInNas.closeDatabases()

    /**
     * True as soon as any node carries exactly this text; callers poll it.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        // Waits up to 30 seconds for the text, then scrolls to and clicks the first match, so a
        // label shown more than once always hits the topmost one in tree order.
        rule.waitUntil(30_000) { shown(text) }
        rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
    }

    private fun fiveMinutesLater() {
        // The root's effects run on the compose test clock.
        rule.mainClock.advanceTimeBy(5 * 60_000L + 1_000)
    }

    @Test
    fun aNasNoteAppearsAfterFiveMinutesOnlyWhileAutoSyncIsOn() {
        val options = StandInNas.app.getSharedPreferences("sync-options", 0)
        // Written with `commit` before the first screen, so the value is already stored when the
        // app reads its sync options.
        options.edit().putBoolean("wifi", false).commit()
        val home = nas.read.notebooks().first().id
        nas.note(home, "Plan", "<p>first</p>")
        tap("同意并允许联网")
        rule.onNode(hasSetTextAction() and hasText("QuickConnect ID")).performTextInput("norrovel-test")
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextInput("ada")
        rule.onNode(hasSetTextAction() and hasText("密码")).performTextInput("lovelace")
        tap("登录")
        rule.waitUntil(60_000) { shown("Plan") }

        nas.note(home, "Added later", "<p>new</p>")
        fiveMinutesLater()
        // The sleep and the idle wait give any sync the clock did start time to finish, so the
        // negative check below does not pass just because a sync is still running.
        Thread.sleep(2_000)
        rule.waitForIdle()
        assertTrue(!shown("Added later"))

        // "auto" is set only now; the next five-minute step is what must bring the note in.
        options.edit().putBoolean("auto", true).commit()
        fiveMinutesLater()
        rule.waitUntil(60_000) { shown("Added later") }
    }
}

/*
 * Covers the connect screen, the startup gate and logout, driving MainActivity beside one
 * StandInNas shared by the class. Each test starts from `newProcess` and closes the databases
 * afterwards. `nextStart` fakes a later launch: it logs in, drops the live connection and
 * recreates the activity, so the gate sees only the saved session. Results are checked through
 * `SessionVault`, `LiveConnection`, `ConnectionPreferences` and the JobScheduler rather than only
 * on screen.
 */
package com.norrovel.app

import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The connect screen's ways into the app, the startup gate and logout (the stand-in NAS runs beside it). */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    companion object {
        private lateinit var nas: StandInNas

        @BeforeClass @JvmStatic fun start() { nas = StandInNas() }

        @AfterClass @JvmStatic fun stop() = nas.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun newProcess() = StandInNas.newProcess()

    @After fun close() = StandInNas.closeDatabases()

    /**
     * Matches text or content description, so icon buttons labelled only by description count too.
     * With `substring`, a message carrying extra words still matches.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(60_000) { shown(text, substring) }

    private fun tap(text: String, scroll: Boolean = true) {
        waitFor(text)
        // Scrolling is optional; `openSettings` taps "设置" with `scroll = false`.
        rule.onAllNodes(hasText(text) or hasContentDescription(text))[0].apply { if (scroll) performScrollTo() }.performClick()
    }

    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    /**
     * Picks one of the two first-run choices: allow the network, or use the phone only.
     */
    private fun start(network: Boolean = true) = tap(if (network) "同意并允许联网" else "仅在本机使用")

    /**
     * The persisted connection; null means no session was saved.
     */
    private fun saved() = SessionVault(StandInNas.app).loadConnection()

    /** A new process after a login: nothing live, only the saved session; the gate asks before the app root. */
    private fun nextStart() {
        StandInNas.login()
        LiveConnection.clear()
        // `clear` runs before `recreate`, so the new activity finds a saved session but no live
        // one.
        rule.activityRule.scenario.recreate()
    }

    private fun unlockWithPassword() {
        waitFor("群晖密码")
        type("群晖密码", "lovelace")
        tap("密码解锁")
    }

    private fun openSettings() {
        // Robolectric creates no provider of the manifest; the one the settings' compose resources read their context from is set up here.
        val provider = StandInNas.app.packageManager.getPackageInfo(StandInNas.app.packageName, PackageManager.GET_PROVIDERS).providers!!.single { it.name.endsWith(".AndroidContextProvider") }
        Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
        tap("设置", scroll = false)
    }

    @Test
    fun localModeOpensThePhoneSpace() {
        start()
        tap("暂不登录，仅在本机使用")
        waitFor("本地笔记")
        // Local mode leaves no live session.
        assertNull(LiveConnection.session)
    }

    @Test
    fun wrongPasswordShowsItsErrorOnTheConnectScreenAndSavesNoSession() {
        start()
        type("QuickConnect ID", "norrovel-test")
        type("用户名", "ada")
        type("密码", "wrong")
        tap("登录")
        waitFor("账号或密码错误", substring = true)
        // A failed login writes nothing: there is neither a saved nor a live session.
        assertNull(saved())
        assertNull(LiveConnection.session)
    }

    @Test
    fun atTheNextStartThePasswordUnlocksTheSavedSessionAndLogoutClearsIt() {
        nextStart()
        unlockWithPassword()
        // The gate opens the app root: the library, whose settings hold the logout.
        openSettings()
        tap("退出登录")
        // Logout clears the saved session asynchronously, hence the wait instead of a direct
        // check.
        rule.waitUntil(60_000) { saved() == null }
        assertNull(LiveConnection.session)
    }

    @Test
    fun theGatesFingerprintUnlockRestoresTheSavedSessionWithItsApisAsDiscovered() {
        // This test skips the UI: it calls `restoreSaved` on a fresh ConnectionViewModel, as the
        // gate's fingerprint path does.
        StandInNas.login()
        // The API map discovered at login is kept to compare with the one the restore sets up.
        val discovered = LiveConnection.apis
        LiveConnection.clear()
        val model = ConnectionViewModel(StandInNas.app)
        model.restoreSaved()
        // The state must leave Connecting; only Ready counts as success.
        StandInNas.await { model.state.value !is ConnectionState.Connecting }
        assertTrue(model.state.value is ConnectionState.Ready)
        assertEquals(discovered, LiveConnection.apis)
    }

    @Test
    fun aSwitchOfAccountAtTheGateEndsOnTheLibraryWithTheSyncResult() {
        nextStart()
        tap("切换账号")
        waitFor("用户名")
        // Replacement rather than input, so text already in the username field does not remain in
        // front of "grace".
        rule.onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement("grace")
        type("密码", "hopper")
        tap("登录")
        waitFor("全量核对完成", substring = true)
        // The switched-to account becomes the one remembered as last used.
        assertEquals("grace", ConnectionPreferences(StandInNas.app).lastAccount())
    }

    @Test
    fun backgroundSyncTurnedOnFromTheSettingsScreenSchedulesTheBackgroundJob() {
        nextStart()
        unlockWithPassword()
        openSettings()
        tap("后台自动同步")
        // Turning the switch on must leave a pending job with BackgroundSync's ID.
        assertTrue(StandInNas.app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == BackgroundSync.ID })
    }
}

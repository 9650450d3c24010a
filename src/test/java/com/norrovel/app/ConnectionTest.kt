package com.norrovel.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The connect screen's ways into the app (the stand-in NAS runs beside it). */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    companion object {
        private lateinit var nas: Process
        private lateinit var origin: String

        @BeforeClass
        @JvmStatic
        fun startNas() {
            nas = ProcessBuilder(System.getProperty("nas.stand-in"), "--account", "ada:lovelace", "--nas-port", "0", "--until-stdin-closes")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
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

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The live connection outlives a test in the sandbox, as it would outlive an activity in a process.
    @Before fun newProcess() = LiveConnection.clear()

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(60_000) { shown(text, substring) }

    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodes(hasText(text) or hasContentDescription(text))[0].performScrollTo().performClick()
    }

    private fun start(network: Boolean = true) = tap(if (network) "同意并允许联网" else "仅在本机使用")

    @Test
    fun localModeOpensThePhoneSpace() {
        start()
        tap("暂不登录，仅在本机使用")
        waitFor("本地笔记")
        assertNull(LiveConnection.session)
    }
}

/*
 * Drives the real app end to end under Robolectric. It starts an external NAS process, accepts the
 * consent screen, logs in through the connect form and writes a PNG of the screen it reaches. The
 * screen, tap and type helpers all work through the one Compose rule, and screen prints every text
 * it finds so each step can be read in the log. The NAS process is destroyed in finally, even when
 * a step fails.
 */
package com.norrovel.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does (README: `mvn -B test -Dtest=AppStart`): MainActivity under
 * Robolectric beside the stand-in NAS, printing the texts of each screen it passes and saving a
 * screenshot of the last one to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun screen(name: String) {
        rule.waitForIdle()
        // Walks the unmerged semantics tree level by level, stopping at the first empty level, and
        // keeps each node's Text values joined with spaces.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("== $name\n" + texts.joinToString("\n") { "  $it" })
    }

    private fun tap(text: String) {
        // Waits up to 30 seconds for the text, then scrolls to and clicks the first node that
        // shows it.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text))[0].performScrollTo().performClick()
    }

    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    @Test
    fun start() {
        val nas = ProcessBuilder(System.getProperty("nas.stand-in"), "--account", "ada:lovelace", "--nas-port", "0", "--until-stdin-closes")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            // Blocks until the process writes its first line, so the app reaches the screens only
            // after that line is printed.
            println(nas.inputStream.bufferedReader().readLine())
            screen("splash")
            tap("同意并允许联网")
            screen("connect")
            type("QuickConnect ID", "norrovel-nas")
            type("用户名", "ada")
            type("密码", "lovelace")
            tap("登录")
            // A login that never shows the settings button within 60 seconds does not fail the
            // test; whatever screen is showing is still printed and captured.
            runCatching { rule.waitUntil(60_000) { rule.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() } }
            screen("after login")
            File("target/app-start.png").outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("screenshot: target/app-start.png")
        } finally {
            nas.destroy()
        }
    }
}

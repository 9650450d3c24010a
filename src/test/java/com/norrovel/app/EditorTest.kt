package com.norrovel.app

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.norrovel.shared.AppearanceSettings
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView runs no page, so this one plays the page: it finishes loading at once,
 * answers the editor's snapshot request with what was typed ([text]).
 */
@Implements(WebView::class)
class EditorPage : ShadowWebView() {
    private fun later(step: () -> Unit) = Handler(Looper.getMainLooper()).post(step)

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script?.startsWith("JSON.stringify(window.bn.snapshot") != true) return
        val snapshot = text?.let { JSONObject().put("revision", 1).put("dirty", true).put("html", it) } ?: JSONObject()
        later { callback?.onReceiveValue(JSONObject.quote(snapshot.toString())) }
    }

    companion object { var text: String? = null }
}

/** The Editor route (AppRoot's) in a plain activity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorPage::class])
class EditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() { EditorPage.text = null; StandInNas.closeDatabases() }

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text) or hasContentDescription(text))[0].performClick()
    }

    @Test
    fun newPhoneNoteTakesItsTextFromTheEditorPageIsSavedAndListed() {
        show { AppRoot(AppearanceSettings(), localMode = true) {} }
        tap("新建笔记")
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("Groceries")
        EditorPage.text = "<p>milk and bread</p>"
        tap("保存")
        waitFor("保存成功")
        tap("返回")
        waitFor("新建笔记")
        waitFor("Groceries")
        val saved = runBlocking { NorroVelDatabase.local(StandInNas.app).notes().all() }.single()
        assertEquals(listOf("Groceries", "<p>milk and bread</p>"), listOf(saved.title, saved.html))
    }
}

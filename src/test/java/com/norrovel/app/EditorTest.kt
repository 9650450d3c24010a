/*
 * Tests the Editor route under a Robolectric WebView shadow that acts as the editor page.
 * `EditorPage` finishes each load at once. It answers the editor's snapshot script with the shared
 * `text` the test sets. It counts find matches in the loaded body with tags stripped. `EditorTest`
 * shows AppRoot or RichNoteEditor in a plain activity. It covers phone saves, NAS saves that must
 * refuse to overwrite a note changed on the NAS since it was opened, a clean editor after a new
 * NAS note, and find-in-preview counts. `text` is static, so `close` resets it after every test.
 */
package com.norrovel.app

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norrovel.shared.AppearanceSettings
import com.norrovel.shared.RichNoteDocument
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView runs no page, so this one plays the page: it finishes loading at once,
 * answers the editor's snapshot request with what was typed ([text]) and finds in the loaded body.
 */
@Implements(WebView::class)
class EditorPage : ShadowWebView() {
    /**
     * The listener the editor registered; find results go to it.
     */
    private var finder: WebView.FindListener? = null
    private var matches = 0
    /**
     * Zero-based index of the current match among `matches`.
     */
    private var active = 0

    /**
     * Posts to the main looper, so callbacks arrive after the calling method returns, on the main
     * thread.
     */
    private fun later(step: () -> Unit) = Handler(Looper.getMainLooper()).post(step)

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The page-load callbacks fire before the load is recorded, so the editor sees the page as
        // loaded at once.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Only the snapshot script gets an answer; any other script is only recorded by the base
        // shadow.
        if (script?.startsWith("JSON.stringify(window.bn.snapshot") != true) return
        // With `text` set, the snapshot is {"revision":1,"dirty":true,"html":text}; with `text`
        // null, it is an empty object.
        val snapshot = text?.let { JSONObject().put("revision", 1).put("dirty", true).put("html", it) } ?: JSONObject()
        // `JSONObject.quote` wraps the JSON in a JSON string literal, the form evaluateJavascript
        // hands back for a script whose result is a string.
        later { callback?.onReceiveValue(JSONObject.quote(snapshot.toString())) }
    }

    @Implementation protected fun setFindListener(listener: WebView.FindListener?) { finder = listener }

    @Implementation protected fun findAllAsync(query: String) {
        // Keeps what follows "<body>" with all tags removed. For "<p>milk, more milk, and milk
        // again</p>" this leaves "milk, more milk, and milk again", where "MILK" ignoring case
        // matches 3 times.
        val body = lastLoadDataWithBaseURL.data.substringAfter("<body>").replace(Regex("<[^>]*>"), "")
        matches = Regex(Regex.escape(query), RegexOption.IGNORE_CASE).findAll(body).count()
        // Each new search restarts at the first match.
        active = 0
        later { finder?.onFindResultReceived(active, matches, true) }
    }

    @Implementation protected fun findNext(forward: Boolean) {
        // Forward adds 1; backward adds `matches - 1`, which modulo `matches` steps back one. With
        // 3 matches, going back from 0 gives (0 + 2) % 3 = 2.
        active = (active + if (forward) 1 else matches - 1) % matches
        later { finder?.onFindResultReceived(active, matches, true) }
    }

    /**
     * Shared by every shadow instance; a test sets it just before it taps save.
     */
    companion object { var text: String? = null }
}

/** The Editor route (AppRoot's, or the editor alone) in a plain activity, NAS saves against the stand-in NAS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorPage::class])
class EditorTest {
    companion object {
        private lateinit var nas: StandInNas

        @BeforeClass @JvmStatic fun start() { nas = StandInNas() }

        @AfterClass @JvmStatic fun stop() = nas.stop()
    }

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun newProcess() = StandInNas.newProcess()

    /**
     * Resets `text` so a body set by one test never answers another test's snapshot.
     */
    @After fun close() { EditorPage.text = null; StandInNas.closeDatabases() }

    /**
     * Builds and starts a bare ComponentActivity; the empty compose rule finds the content set on
     * it.
     */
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
        // `single` also proves the save made exactly one phone note.
        val saved = runBlocking { NorroVelDatabase.local(StandInNas.app).notes().all() }.single()
        assertEquals(listOf("Groceries", "<p>milk and bread</p>"), listOf(saved.title, saved.html))
    }

    @Test
    fun nasNoteIsSavedToTheNasButNotOverAChangeMadeThereSinceItWasOpened() {
        val plan = nas.note(nas.read.notebooks().first().id, "Plan", "<p>first</p>")
        StandInNas.login()
        // With a live session the root syncs, then lists the NAS notes; the note opens read fresh.
        show { AppRoot(AppearanceSettings()) {} }
        tap("Plan")
        tap("编辑")
        EditorPage.text = "<p>second</p>"
        tap("保存到 NAS")
        waitFor("保存成功")
        assertEquals("<p>second</p>", nas.read.note(plan).html)

        tap("编辑")
        // The NAS copy changes after editing began. The save below must refuse it, leaving the NAS
        // text alone and keeping "<p>third</p>" only in the account database.
        nas.edit(plan, "<p>changed on the NAS</p>")
        EditorPage.text = "<p>third</p>"
        tap("保存到 NAS")
        waitFor("NAS 原文已变化", substring = true)
        assertEquals("<p>changed on the NAS</p>", nas.read.note(plan).html)
        assertEquals("<p>third</p>", runBlocking { NorroVelDatabase.get(StandInNas.app).notes().get(plan) }?.html)
        // Opened again, the note keeps the phone's text that is not on the NAS yet.
        tap("返回")
        tap("Plan")
        waitFor("编辑")
        assertEquals("<p>third</p>", runBlocking { NorroVelDatabase.get(StandInNas.app).notes().get(plan) }?.html)
    }

    @Test
    fun afterANewNasNoteIsSavedTheNextNewNoteOpensReadyToType() {
        StandInNas.login()
        show { AppRoot(AppearanceSettings()) {} }
        // A NAS note is made in a notebook: the one the library is narrowed to, whose name the editor shows.
        tap("My Notebook")
        tap("新建笔记")
        waitFor("NAS · My Notebook")
        compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("Trip")
        EditorPage.text = "<p>pack</p>"
        tap("保存到 NAS")
        waitFor("保存成功", substring = true)
        // `single` fails unless exactly one NAS note is titled "Trip".
        nas.read.notes().single { it.title == "Trip" }
        tap("返回")
        tap("新建笔记")
        // The next new note must be editable and carry no leftover success notice.
        compose.onNode(hasSetTextAction() and hasText("标题")).assertIsEnabled()
        compose.onAllNodes(hasText("保存成功", substring = true)).assertCountEquals(0)
    }

    @Test
    fun findInThePreviewCountsTitleThenBodyMatchesAndMovesBetweenThem() {
        show { RichNoteEditor(RichNoteDocument("local-find", "Milk run", "<p>milk, more milk, and milk again</p>"), onSave = {}) }
        tap("查找正文")
        val field = compose.onNode(hasSetTextAction() and hasText("查找笔记"))
        field.performTextInput("MILK")
        // 4 is the one title match in "Milk run" plus the three body matches the page counts. Next
        // moves to 3, and previous returns to 2.
        waitFor("2 / 4")
        tap("下一处")
        waitFor("3 / 4")
        tap("上一处")
        waitFor("2 / 4")
        field.performTextReplacement("bread")
        // "bread" occurs in neither title nor body.
        waitFor("没有匹配内容")
    }
}

/*
 * Checks the Editor route for an encrypted phone note, shown alone in a plain activity over the
 * phone database. The note is stored in notebook "Kitchen", encrypted with "pin42" through
 * `encryptLocalNote`, and then the route is shown. A wrong password fails and the right one
 * unlocks. Renaming and leaving stores the draft with the body still encrypted. Swapping in a
 * different ciphertext, then pausing and resuming, must bring back the password prompt.
 */
package com.norrovel.app

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Editor route of an encrypted phone note, shown on its own in a plain activity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncryptedNoteRouteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun phoneNoteEncryptedOpensOnlyWithItsPasswordIsDraftedStillEncryptedAndRelocksOnAChangedCiphertext() {
        val db = NorroVelDatabase.local(context)
        val app = context as Application
        runBlocking {
            db.metadata().saveNotebook(NotebookEntity("local-book-kitchen", "Kitchen"))
            db.notes().upsert(NoteEntity("enc-route", "local-book-kitchen", "Secret", "<p>the plan</p>", null, 1, "local"))
            encryptLocalNote("pin42", "enc-route", LibraryViewModel(app, db))
        }
        // Set by the route's close callback; the test waits on it after pressing back.
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.get().setContent {
            EncryptedNoteRoute("enc-route", db, false, LibraryViewModel(app, db), EditorViewModel(app, db), { closed = true }, {})
        }
        val password = compose.onNode(hasText("笔记密码") and hasSetTextAction())
        password.performTextReplacement("wrong")
        compose.onNodeWithText("解锁").performClick()
        // A wrong password leaves the note locked and shows the error.
        waitForText("无法解锁")

        password.performTextReplacement("pin42")
        compose.onNodeWithText("解锁").performClick()
        waitForText("保存")
        compose.onNodeWithContentDescription("编辑").performClick()
        // The editor header names the phone space and the note's notebook.
        waitForText("手机本地 · Kitchen")
        compose.onNode(hasText("Secret") and hasSetTextAction()).performTextReplacement("Renamed")
        // Leaving with a change keeps it as an encrypted draft.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitUntil(20_000) { closed }

        // The title is stored readable, while the body keeps the encryption prefix and still
        // decrypts with "pin42" to the original text.
        val saved = checkNotNull(runBlocking { db.notes().get("enc-route") })
        assertEquals("Renamed", saved.title)
        assertTrue(saved.html.startsWith(LocalEncryption.PREFIX))
        assertEquals("<p>the plan</p>", LocalEncryption.decrypt(saved.html, "pin42"))

        // Back in the app after the stored text was replaced elsewhere, the note asks for its password again.
        runBlocking { db.notes().upsert(saved.copy(html = LocalEncryption.encrypt("<p>other</p>", "pin42"))) }
        // Pausing and resuming the activity is what makes the route look at the stored note again.
        activity.pause().resume()
        waitForText("输入笔记密码")
    }
}

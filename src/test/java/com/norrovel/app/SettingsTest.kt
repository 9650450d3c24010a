/*
 * Opens MainActivity with network consent already given, goes to settings through the local-only
 * entry, then checks four actions: theme switch, clearing downloaded attachments, saving the
 * donation image and withdrawing consent. The rule order matters. setup runs first, so the stored
 * choice and the content provider exist when the activity launches. waitFor polls the semantics
 * tree for up to 30 seconds. tap waits the same way, then scrolls to the first exact match and
 * clicks it.
 */
package com.norrovel.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The settings route, reached from the library of the phone space. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before() {
            PrivacyPreferences(context).choose(true)
            // Robolectric creates no provider of the manifest; the one compose resources take their context from is set up here.
            val provider = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers!!.single { it.name.endsWith(".AndroidContextProvider") }
            // The provider class is loaded by the name read from package info, so the test has no
            // compile-time reference to it.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { waitFor(hasText(text)); rule.onAllNodes(hasText(text))[0].performScrollTo().performClick() }
    private fun openSettings() {
        // Skipping login leads to the library, where the settings button is found by its content
        // description.
        tap("暂不登录，仅在本机使用")
        waitFor(hasContentDescription("设置"))
        rule.onAllNodes(hasContentDescription("设置"))[0].performClick()
        waitFor(hasText("外观"))
    }

    @Test
    fun themeChangeIsStoredAndApplied() {
        openSettings()
        // The controller reports the window's status-bar appearance, so light bars before the tap
        // mean a light theme.
        val bars = WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        tap("深色")
        rule.waitForIdle()
        rule.onNode(hasText("深色")).assertIsSelected()
        assertFalse(bars.isAppearanceLightStatusBars)
        // The choice is stored in the norrovel.appearance file under theme as the name DARK.
        assertEquals("DARK", context.getSharedPreferences("norrovel.appearance", 0).getString("theme", null))
    }

    @Test
    fun clearingTheCacheDeletesRemovableDownloadsAndMarksTheirRowsRemote() {
        // Rows written through forScope show up on the screen only if settings reads the same
        // database.
        val db = NorroVelDatabase.forScope(context, "a".repeat(64))
        val downloads = File(context.filesDir, "attachments/downloads").apply { mkdirs() }
        val md5 = """{"file_id":"f1","md5":"0123456789abcdef0123456789abcdef"}"""
        // A clean note's download is removable; one of a note with unsent edits is protected.
        val files = listOf("clean", "dirty").map { state ->
            val file = File(downloads, "$state.jpg").apply { writeBytes(ByteArray(1 shl 20)) }
            runBlocking {
                db.notes().upsert(NoteEntity(state, null, state, "<p></p>", 1L, 1L, state))
                db.attachments().upsert(AttachmentEntity(state, state, "$state.jpg", "image/jpeg", 1L shl 20, file.toURI().toString(), md5, "ready"))
            }
            file
        }
        openSettings()
        // Only the clean note's file counts as removable. So the total shows 1.0 MB, not 2.0 MB,
        // which shows the dirty file is left out.
        waitFor(hasText("可清理 1.0 MB", substring = true))
        tap("清理下载缓存")
        // The second tap is on the shorter exact label, which confirms the clearing.
        tap("清理")
        waitFor(hasText("已清理", substring = true))
        assertFalse(files[0].exists())
        assertTrue(files[1].exists())
        val clean = runBlocking { db.attachments().get("clean")!! }
        // A cleared row loses its local path and goes from ready to remote; the dirty row stays
        // ready.
        assertNull(clean.localRelativePath)
        assertEquals("remote", clean.state)
        assertEquals("ready", runBlocking { db.attachments().get("dirty")!! }.state)
    }

    @Test
    fun donationImageIsSavedAsJpegIntoPictures() {
        openSettings()
        tap("支持作者")
        tap("保存二维码")
        waitFor(hasText("已保存到相册"))
        // Robolectric's media provider lists the entry once it is no longer pending.
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // The test saves only one image, so the first row of the query is that image.
        val id = context.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("image/jpeg", it.getString(1))
            it.getLong(0)
        }
        val bytes = context.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }
        // FF D8 is the JPEG start-of-image marker, so the stored bytes are JPEG and not just
        // labelled image/jpeg.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
    }

    @Test
    fun withdrawingConsentTurnsTheNetworkOff() {
        openSettings()
        val before = rule.activity
        tap("撤回联网授权")
        tap("撤回")
        rule.waitUntil(30_000) { !PrivacyPreferences(context).networkAllowed() }
        // Withdrawing turns network off but leaves decided true.
        assertTrue(PrivacyPreferences(context).decided())
        // The withdrawal recreates the activity; that runs here, before the rule closes it.
        rule.waitUntil(30_000) { rule.activity !== before }
    }
}

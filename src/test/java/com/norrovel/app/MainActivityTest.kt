/*
 * Starts MainActivity under Robolectric and walks the first launch: splash text, then the privacy
 * screen, then the login route. PrivacyPreferences is read before and after the local-only click,
 * so the test checks the stored choice and not only the change of screen.
 */
package com.norrovel.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: splash, then the privacy choice, then the app root on its first route. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenPrivacyChoiceThenConnectRoute() {
        rule.onNodeWithText("把灵感，留在此刻。").assertExists()
        // The privacy screen follows the splash, so this polls for up to 10 seconds instead of
        // asserting at once.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("仅在本机使用")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(PrivacyPreferences(rule.activity).decided())
        rule.onNodeWithText("仅在本机使用").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(PrivacyPreferences(rule.activity).decided())
        assertFalse(PrivacyPreferences(rule.activity).networkAllowed())
        rule.onNodeWithText("登录").assertExists()
    }
}

package com.norrovel.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The starting theme only paints the launch background; the app theme takes over here.
        setTheme(R.style.AppTheme)
        // setTheme must run before super.onCreate so the activity is built with the app theme.
        super.onCreate(savedInstanceState)
        // This runs on the main thread before any content is set.
        RemovedFeatureCleanup.run(this)
        // Drafts left in older databases are copied into the phone space once; a failure leaves
        // them where they are for the next start.
        lifecycleScope.launch(Dispatchers.IO) { runCatching { importExistingDrafts(this@MainActivity) } }
        setContent {
            // Appearance is read once per composition. A change is saved to preferences first,
            // then applied to state.
            var appearance by remember { mutableStateOf(AppearancePreferences(this).load()) }
            // The splash shows once per launch, not again after a configuration change.
            var launching by rememberSaveable { mutableStateOf(savedInstanceState == null) }
            CompositionLocalProvider(LocalAppearance provides appearance) {
                BrightTheme(dark = appearance.usesDarkTheme(isSystemInDarkTheme())) {
                    // Order: launch screen, then privacy entry, then the NAS gate, and only then
                    // the app.
                    if (launching) LaunchScreen { launching = false } else PrivacyEntry {
                        NasStartupGate { localMode ->
                            AppRoot(appearance, localMode) { AppearancePreferences(this).save(it); appearance = it }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Makes the hosting window draw edge to edge behind transparent system bars, with the bar icon
 * tone taken from the dark-appearance composition local. When the view sits in a dialog, the host
 * is the dialog's window; otherwise it is the Activity found by unwrapping the Context chain.
 */
package com.norrovel.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import android.view.WindowManager
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Recurses through ContextWrapper base contexts until it finds an Activity, and returns null for
 * any other context.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

@Composable
fun BrightWindowChrome() {
    val view = LocalView.current
    val window = (view.parent as? DialogWindowProvider)?.window
        ?: LocalContext.current.activity()?.window
    val dark = LocalDarkAppearance.current
    // SideEffect reruns after every successful recomposition, so a change in dark reapplies the
    // bar settings; when no window is found, nothing is changed.
    SideEffect {
        window?.let { current ->
            // Draw edge to edge with transparent system bars.
            current.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            current.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            // Dialog windows don't dim what lies behind them.
            if (view.parent is DialogWindowProvider) {
                current.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // With false, content lays out under the system bars and must handle insets itself.
            WindowCompat.setDecorFitsSystemWindows(current, false)
            current.statusBarColor = Color.TRANSPARENT
            current.navigationBarColor = Color.TRANSPARENT
            // These contrast properties exist only from API 29, where turning them off keeps the
            // system from drawing a scrim behind the transparent bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                current.isStatusBarContrastEnforced = false
                current.isNavigationBarContrastEnforced = false
            }
            WindowCompat.getInsetsController(current, view).apply {
                // A light appearance means dark icons, so a light theme (dark false) gets dark bar
                // icons.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
}

/**
 * Using one color in both scroll states keeps the bar from changing tint when content scrolls
 * under it.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun brightTopBarColors() = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.background,
    scrolledContainerColor = MaterialTheme.colorScheme.background
)

package com.norrovel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.norrovel.shared.AppearanceSettings

/**
 * The app's routes: the state moves only through [NorroVelRuntime.reduce], and each route shows
 * its screen.
 */
@Composable
fun AppRoot(appearance: AppearanceSettings, onAppearanceChange: (AppearanceSettings) -> Unit) {
    var runtime by remember { mutableStateOf(NorroVelRuntimeState()) }
    fun dispatch(event: RuntimeEvent) { runtime = NorroVelRuntime.reduce(runtime, event) }
    when (runtime.route) {
        AppRoute.Settings -> AppearanceScreen(
            appearance,
            onAppearanceChange,
            runtime.connected,
            onReconnect = { dispatch(RuntimeEvent.Logout) },
            onDisconnect = { dispatch(RuntimeEvent.Logout) },
            onBack = { dispatch(RuntimeEvent.OpenLibrary) },
        )
        else -> Unit
    }
}

/*
 * Exposes appearance settings and a dark flag through static composition locals; without a
 * provider, readers get AppearanceSettings() and false.
 */
package com.norrovel.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.norrovel.shared.AppearanceSettings

val LocalAppearance: ProvidableCompositionLocal<AppearanceSettings> =
    staticCompositionLocalOf { AppearanceSettings() }
val LocalDarkAppearance = staticCompositionLocalOf { false }

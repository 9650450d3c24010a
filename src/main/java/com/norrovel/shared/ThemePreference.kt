package com.norrovel.shared

/**
 * Theme choices, each paired with a user-facing display label.
 */
enum class ThemePreference(val label: String) {
    SYSTEM("跟随系统"), LIGHT("浅色"), DARK("深色")
}

/*
 * Holds the theme choice and reading size, resolves whether to draw dark, and rebuilds validated
 * settings from stored values.
 */
package com.norrovel.shared

data class AppearanceSettings(
    val theme: ThemePreference = ThemePreference.SYSTEM,
    val readingSize: Int = 18,
) {
    fun usesDarkTheme(systemDark: Boolean): Boolean = when (theme) {
        ThemePreference.SYSTEM -> systemDark
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }

    companion object {
        /**
         * The only valid reading sizes; decode replaces any other value.
         */
        val sizes = listOf(14, 16, 18, 20, 22)

        fun decode(theme: String?, size: Int, revision: Int = 2): AppearanceSettings {
            // Unknown or null theme names fall back to SYSTEM.
            val preference = ThemePreference.entries.firstOrNull { it.name == theme }
                ?: ThemePreference.SYSTEM
            // Sizes stored before revision 2 are mapped onto the current steps.
            val normalized = when {
                // At revision 2 or later, a size outside sizes becomes 18, e.g. 15 becomes 18.
                revision >= 2 -> size.takeIf { it in sizes } ?: 18
                // At revision 1, 17 becomes 16 and 24 becomes 22, while 21 falls to 18.
                size in listOf(15, 17, 19, 23) -> size - 1
                size in listOf(16, 18, 20, 24) -> size - 2
                else -> 18
            }
            return AppearanceSettings(preference, normalized)
        }
    }
}

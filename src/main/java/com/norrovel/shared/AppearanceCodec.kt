/*
 * Converts AppearanceSettings to and from one string, such as DARK with 20 becoming "DARK|20".
 */
package com.norrovel.shared

object AppearanceCodec {
    fun encode(value: AppearanceSettings): String =
        "${value.theme.name}|${value.readingSize}"

    fun decode(value: String): AppearanceSettings {
        // Extra '|' stays in the size part and fails to parse; a missing or bad size becomes 18.
        val parts = value.split('|', limit = 2)
        return AppearanceSettings.decode(parts.firstOrNull(), parts.getOrNull(1)?.toIntOrNull() ?: 18)
    }
}

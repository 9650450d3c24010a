/*
 * Gives each platform its own biometric unlock label.
 */
package com.norrovel.shared

/** Platform-specific settings copy. */
enum class SettingsPlatform(val biometricLabel: String) {
    ANDROID("指纹解锁"),
    IOS("面容解锁"),
}

/*
 * Wraps a single biometric prompt that unlocks only on a strong biometric. unlock checks
 * availability, builds the prompt and routes its outcome to one of two callbacks. activePrompt
 * marks a prompt in flight and blocks a second concurrent unlock; it is cleared on success, error,
 * launch failure or cancel.
 */
package com.norrovel.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

internal class BiometricLock(private val activity: FragmentActivity) {
    private var activePrompt: BiometricPrompt? = null

    fun available(): Boolean {
        val manager = BiometricManager.from(activity)
        return manager.canAuthenticate(ALLOWED_AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun unlock(onSuccess: () -> Unit, onFailure: () -> Unit) {
        // While a prompt is showing, further calls return at once without invoking either
        // callback.
        if (activePrompt != null) return
        if (!available()) {
            onFailure()
            return
        }
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(
                result: BiometricPrompt.AuthenticationResult,
            ) {
                activePrompt = null
                // A result of any other authentication type counts as failure.
                if (result.authenticationType == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) {
                    onSuccess()
                } else {
                    onFailure()
                }
            }

            // Also reached when the user taps the negative button. Plain failed attempts are not
            // overridden, so the prompt stays open for a retry.
            override fun onAuthenticationError(errorCode: Int, message: CharSequence) {
                activePrompt = null
                onFailure()
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("指纹解锁")
            .setSubtitle("请验证指纹以继续")
            .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
            .setNegativeButtonText("使用密码")
            .setConfirmationRequired(false)
            .build()
        val prompt = BiometricPrompt(activity, executor, callback)
        // Set before authenticate, so the guard is active as soon as the prompt launches.
        activePrompt = prompt
        try {
            prompt.authenticate(info)
        } catch (_: Exception) {
            activePrompt = null
            onFailure()
        }
    }

    fun cancel() {
        activePrompt?.cancelAuthentication()
        activePrompt = null
    }

    private companion object {
        // Require a Class 3 biometric only; credentials and weak biometrics are rejected.
        const val ALLOWED_AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
}

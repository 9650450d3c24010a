/*
 * Exposes the shared unlock and biometric-success panels under app-level names, passing every
 * argument through unchanged.
 */
package com.norrovel.app

import androidx.compose.runtime.Composable
import com.norrovel.shared.SharedBiometricSuccessPanel
import com.norrovel.shared.SharedUnlockPanel

/**
 * The defaults are fixed Chinese-language strings; callers pass their own text to show anything
 * else.
 */
@Composable
fun BiometricSuccessPanel(
    title: String = "解锁成功",
    subtitle: String = "身份验证已通过",
    detail: String = "正在进入 Bright Note…"
) = SharedBiometricSuccessPanel(title, subtitle, detail)

/**
 * The panel holds no state: the caller owns password, busy and error, and gets typed text through
 * onPassword and the action through onUnlock.
 */
@Composable
fun UnlockPanel(
    heading: String,
    subtitle: String,
    passwordLabel: String,
    password: String,
    onPassword: (String) -> Unit,
    busy: Boolean,
    error: String?,
    actionLabel: String,
    onUnlock: () -> Unit,
    noteTitle: String? = null,
    footer: String,
    secondary: @Composable () -> Unit = {}
) = SharedUnlockPanel(
    heading = heading,
    subtitle = subtitle,
    passwordLabel = passwordLabel,
    password = password,
    onPassword = onPassword,
    busy = busy,
    error = error,
    actionLabel = actionLabel,
    onUnlock = onUnlock,
    noteTitle = noteTitle,
    footer = footer,
    secondary = secondary
)

/*
 * Holds the app behind an unlock screen at startup when the policy requires it, then renders
 * `content` with a flag for local-only mode. The lock decision comes from privacy preferences and
 * whether a saved connection exists. While locked, a `ConnectionViewModel` does the work: the
 * password path calls `connect` with the last address and account, and the fingerprint path calls
 * `restoreSaved` after `BiometricLock` succeeds. A `LaunchedEffect` on the connection state
 * finishes the unlock on `Ready` and undoes the confirmation on `Failed`. "切换账号" hands control to
 * `ConnectionScreen` instead.
 */
package com.norrovel.app

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

@Composable
fun NasStartupGate(content: @Composable (Boolean) -> Unit) {
    val context = LocalContext.current
    // `remember` has no keys, so the policy runs only on first composition, and only the callbacks
    // below ever set `locked` to false.
    var locked by remember {
        mutableStateOf(StartupLoginPolicy.needsUnlock(PrivacyPreferences(context).networkAllowed(), SessionVault(context).loadConnection() != null))
    }
    var localMode by remember { mutableStateOf(false) }
    var showConnection by remember { mutableStateOf(false) }
    // After unlocking, none of the login state below is created. `localMode` is true only if the
    // offline path of `ConnectionScreen` was taken.
    if (!locked) {
        content(localMode)
        return
    }
    // The fixed key gives the gate its own model instance. The same instance is passed to
    // `ConnectionScreen`, so both see one state flow.
    val model: ConnectionViewModel = viewModel(key = "startup-login")
    val state by model.state.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var fingerprintUnlocking by remember { mutableStateOf(false) }
    var unlockConfirmed by remember { mutableStateOf(false) }
    // A value of 0 means no confirmed unlock is in progress. Otherwise it holds the
    // `elapsedRealtime` moment the success panel appeared, used to work out how much of the
    // transition is left.
    var unlockConfirmedAt by remember { mutableLongStateOf(0L) }
    // If the context is not a `FragmentActivity`, `biometric` is null, `available()` is never
    // true, and the fingerprint button only shows the "no fingerprint" error.
    val activity = context as? FragmentActivity
    val biometric = remember(activity) { activity?.let(::BiometricLock) }
    // Cancelling on dispose ends a pending prompt once the gate leaves composition, for example
    // after `locked` turns false and the early return drops this branch.
    DisposableEffect(biometric) {
        onDispose { biometric?.cancel() }
    }
    // Keyed on `state`, so a new state cancels a pending `delay` and reruns the effect. `Ready` is
    // only acted on after the success panel has had its remaining transition time.
    LaunchedEffect(state) {
        if (state is ConnectionState.Ready) {
            if (unlockConfirmedAt > 0L) {
                val remainingTransition = StartupLoginPolicy.remainingSuccessTransition(unlockConfirmedAt, SystemClock.elapsedRealtime())
                if (remainingTransition > 0) delay(remainingTransition)
            }
            // 动画已经真正播放过后再销毁登录视图；进入首页时不颠倒顺序。
            password = ""
            model.acknowledgeReady()
            unlockConfirmed = false
            unlockConfirmedAt = 0L
            locked = false
        } else if (state is ConnectionState.Failed && unlockConfirmed) {
            unlockConfirmed = false
            unlockConfirmedAt = 0L
            fingerprintUnlocking = false
        }
    }
    if (showConnection) {
        // Unlike the password and fingerprint paths, `onReady` here unlocks at once, with no
        // success-transition wait.
        ConnectionScreen(
            onReady = {
                locked = false
            },
            vm = model,
            onOffline = {
                LiveConnection.clear()
                localMode = true
                locked = false
            },
        )
        return
    }
    // fingerprintUnlocking covers the gap before the connection state turns Connecting, so both buttons
    // stay disabled during the fingerprint prompt.
    val busy = fingerprintUnlocking || state is ConnectionState.Connecting
    // While `unlockConfirmed` is true, the success panel replaces the form. Its detail text
    // switches once the state leaves `Connecting`.
    if (unlockConfirmed) {
        BiometricSuccessPanel(
            title = "身份验证已通过",
            detail = if (state is ConnectionState.Connecting) "正在恢复登录状态…" else "正在进入 Bright Note…",
        )
        return
    }
    // The `onUnlock` callback stamps the time before calling `connect`, so the transition is
    // measured from the moment the success panel first shows. The password is cleared only after
    // it has been passed in.
    UnlockPanel(
        heading = "欢迎回来",
        subtitle = "验证身份，打开你的群晖笔记空间。",
        passwordLabel = "群晖密码",
        password = password,
        onPassword = {
            password = it
            error = null
        },
        busy = busy,
        error = error ?: (state as? ConnectionState.Failed)?.safeMessage,
        actionLabel = "密码解锁",
        onUnlock = {
            unlockConfirmedAt = SystemClock.elapsedRealtime()
            unlockConfirmed = true
            model.connect(base = model.lastAddress, account = model.lastAccount, password = password)
            password = ""
        },
        footer = "输入上次登录账号的群晖密码，或点击指纹按钮进行系统验证。",
    ) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            OutlinedButton(
                onClick = {
                    val lock = biometric
                    if (lock?.available() == true) {
                        // This is set before the prompt opens, so both buttons are disabled at
                        // once, before the model reaches `Connecting`.
                        fingerprintUnlocking = true
                        error = null
                        // `onSuccess` leaves `fingerprintUnlocking` true. It is cleared only by
                        // the `Failed` branch of the state effect, or goes away with the whole
                        // view on `Ready`.
                        lock.unlock(
                            onSuccess = {
                                fingerprintUnlocking = true
                                unlockConfirmed = true
                                unlockConfirmedAt = SystemClock.elapsedRealtime()
                                password = ""
                                model.restoreSaved()
                            },
                            onFailure = {
                                fingerprintUnlocking = false
                                error = "指纹解锁未完成，请重试或使用密码解锁"
                            },
                        )
                    } else {
                        // Without a usable fingerprint, fingerprintUnlocking stays false, so password
                        // unlock remains available.
                        error = "设备尚未启用可用的指纹，请使用密码解锁"
                    }
                },
                enabled = !busy,
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth().height(44.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .5f)),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
            ) {
                Icon(Icons.Outlined.Fingerprint, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("指纹解锁", fontWeight = FontWeight.SemiBold)
            }
        }
        // `showConnection` is never reset here. After switching, the rest of the lock session
        // stays on `ConnectionScreen` until one of its callbacks unlocks the gate.
        TextButton(
            onClick = {
                password = ""
                showConnection = true
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("切换账号") }
    }
}

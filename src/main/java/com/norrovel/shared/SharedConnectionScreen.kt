/*
 * Collects NAS login details in a scrolling form and hands them to the caller; this screen never
 * connects by itself. Address and account start from the last used values and survive screen
 * recreation, while the password lives only in memory. isConnecting, stage and failure come from
 * the caller: they lock the inputs, fill in the progress label and show the error text.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The NAS login form: address (a QuickConnect ID, or an HTTPS address once one has worked), account
 * and password, reported as they are typed through onConnect; onOffline keeps the notes on the
 * phone only. While connecting the fields are locked and the button shows the current stage.
 */
@Composable
fun SharedConnectionScreen(
    lastAddress: String,
    lastAccount: String,
    isConnecting: Boolean,
    stage: String,
    failure: String?,
    addressLabel: String,
    addressHint: String,
    onConnect: (String, String, String) -> Unit,
    onOffline: () -> Unit,
) {
    // Keying on lastAddress resets the field whenever the caller passes a different last address,
    // discarding what was typed; the account field below works the same way with lastAccount.
    var address by rememberSaveable(lastAddress) { mutableStateOf(lastAddress) }
    var account by rememberSaveable(lastAccount) { mutableStateOf(lastAccount) }
    // The password is never saved with the screen state.
    var password by remember { mutableStateOf("") }
    // The Surface paints the background across the whole screen, behind the padded content.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding comes first, keeping the form clear of system bars and cutouts.
        // Scrolling lets every field and button stay reachable when the height is short.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BrandTitle()
            Eyebrow("连接群晖 NAS")
            // The address field gets a URI keyboard. Each field is disabled while connecting, so
            // the values sent cannot change mid-attempt.
            OutlinedTextField(
                address, { address = it }, Modifier.fillMaxWidth(), enabled = !isConnecting,
                label = { Text(addressLabel) }, placeholder = { Text(addressHint) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                account, { account = it }, Modifier.fillMaxWidth(), enabled = !isConnecting,
                label = { Text("用户名") }, singleLine = true,
            )
            // The password is masked on screen and uses the password keyboard type.
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), enabled = !isConnecting,
                label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // The failure text is shown exactly as given, and a null failure shows nothing.
            if (failure != null) Text(failure, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            // The values are passed as typed, with no trimming or empty check here. The button is
            // disabled while connecting, so a second press cannot start another attempt.
            Button({ onConnect(address, account, password) }, Modifier.fillMaxWidth(), enabled = !isConnecting) {
                // While connecting, the button swaps its label for a small spinner and the
                // caller's stage text.
                if (isConnecting) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(stage)
                } else Text("登录")
            }
            // Offline use is also blocked during a connection attempt.
            OutlinedButton(onOffline, Modifier.fillMaxWidth(), enabled = !isConnecting) { Text("暂不登录，仅在本机使用") }
        }
    }
}

/*
 * Draws two full-screen states of the unlock flow. SharedUnlockPanel holds no state: the password
 * text, busy flag and error all come from the caller, edits go back through onPassword, and the
 * button calls onUnlock. Because of this, the field shows nothing typed until the caller passes
 * the new text back. While busy is true, both the field and the button are disabled and the
 * button's label becomes a small spinner. SharedBiometricSuccessPanel is a fixed, centred screen
 * with a fingerprint icon and a spinner beside the detail line.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A password unlock: heading and subtitle, the note's title when a note is being unlocked, the
 * password field, its error, the unlock button, the caller's secondary actions and a footer. The
 * password is the caller's state.
 *
 * Every composable lambda here captures a value, so the compiler lifts none of its own beside
 * UnlockPanelLambdas.
 */
@Composable
fun SharedUnlockPanel(
    heading: String,
    subtitle: String,
    passwordLabel: String,
    password: String,
    onPassword: (String) -> Unit,
    busy: Boolean,
    error: String?,
    actionLabel: String,
    onUnlock: () -> Unit,
    noteTitle: String?,
    footer: String,
    secondary: @Composable () -> Unit = UnlockPanelLambdas.noSecondaryActions,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets are applied first, then scrolling, then 24dp of padding that scrolls with the
        // content, so a panel taller than the screen can still be scrolled to its button.
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BrandTitle()
            Eyebrow(heading)
            Text(subtitle, style = MaterialTheme.typography.headlineSmall)
            // A null noteTitle leaves the line out; a long title is cut at two lines with an
            // ellipsis.
            if (noteTitle != null) Text(noteTitle, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The field is masked, single-line and uses a password keyboard. It is disabled while
            // busy, so the text cannot change under an unlock in flight.
            OutlinedTextField(
                password, onPassword, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text(passwordLabel) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            if (error != null) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            // The button is disabled while busy, so onUnlock cannot fire again until the caller
            // clears busy.
            Button(onUnlock, Modifier.fillMaxWidth(), enabled = !busy) {
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text(actionLabel)
            }
            // The caller's extra actions sit between the unlock button and the footer.
            secondary()
            Text(footer, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Shown once the identity is confirmed, while the app finishes opening. */
@Composable
fun SharedBiometricSuccessPanel(title: String, subtitle: String, detail: String) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Spacing with CenterVertically centres the whole group in the available height; unlike
        // the unlock panel, this panel has no scroll.
        Column(
            Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so it has no content description; the title below carries
            // the meaning.
            Icon(Icons.Outlined.Fingerprint, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            // An indeterminate spinner sits beside the detail text, since nothing here reports
            // progress.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(detail, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

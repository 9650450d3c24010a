/*
 * Wraps screens in the app theme by layering a dark-appearance composition local, the shared theme
 * and the window chrome around the content. The remaining functions forward to shared components
 * with app defaults, or draw the app icon.
 */
package com.norrovel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.norrovel.shared.BrandTitle as SharedBrandTitle
import com.norrovel.shared.Eyebrow as SharedEyebrow
import com.norrovel.shared.SelectionChip as SharedSelectionChip
import com.norrovel.shared.SharedBrightTheme

@Composable
fun BrightTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Provided outermost so that BrightWindowChrome, composed inside, reads the same dark flag
    // that the shared theme receives as a parameter.
    CompositionLocalProvider(LocalDarkAppearance provides dark) {
        SharedBrightTheme(dark) {
            // Composed before content so that every themed screen sets up its system bars.
            BrightWindowChrome()
            content()
        }
    }
}

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    // The null description marks the icon as decorative for accessibility services.
    Image(
        painter = painterResource(R.drawable.bright_note_icon),
        contentDescription = null,
        modifier = modifier
            .size(76.dp)
            .clip(RoundedCornerShape(22.dp))
    )
}

@Composable fun Eyebrow(text: String) = SharedEyebrow(text)

@Composable
fun BrandTitle(text: String = "Bright Note") = SharedBrandTitle(text)

@Composable
fun SelectionChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    SharedSelectionChip(selected, onClick, label)
}

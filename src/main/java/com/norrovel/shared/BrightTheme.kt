/*
 * Supplies a Material 3 theme with two fixed color schemes, one rounded shape set and two type
 * scales, picked per call by the dark and compactText flags. The compact scale is built first by
 * shrinking every style by 2 sp, and the regular scale is derived from it by adding the 2 sp back,
 * so edits to the base styles flow into both. All schemes and scales are top-level values built
 * once and read by SharedBrightTheme.
 */
package com.norrovel.shared

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Light palette; any color role not named here keeps the default that lightColorScheme supplies.
 */
private val PaperColors = lightColorScheme(
    primary = Color(0xFF805500),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE7A4),
    onPrimaryContainer = Color(0xFF362600),
    secondary = Color(0xFF536954),
    secondaryContainer = Color(0xFFE3EBDF),
    background = Color(0xFFF7F4EE),
    onBackground = Color(0xFF282820),
    surface = Color(0xFFFFFDFA),
    onSurface = Color(0xFF282820),
    surfaceVariant = Color(0xFFF0EBE1),
    onSurfaceVariant = Color(0xFF716B60),
    outline = Color(0xFFAAA294),
    outlineVariant = Color(0xFFE5DFD3),
)

/**
 * Dark palette; unlike the light one it also sets onSecondary and the tertiary container pair, so
 * those roles depart from library defaults only in dark mode.
 */
private val NightColors = darkColorScheme(
    primary = Color(0xFFEAC16C),
    onPrimary = Color(0xFF432D00),
    primaryContainer = Color(0xFF584316),
    onPrimaryContainer = Color(0xFFFFE7A4),
    secondary = Color(0xFFB8CEB5),
    onSecondary = Color(0xFF253625),
    secondaryContainer = Color(0xFF354B36),
    onSecondaryContainer = Color(0xFFDCECD7),
    tertiaryContainer = Color(0xFF4A3B50),
    onTertiaryContainer = Color(0xFFF0DDF5),
    background = Color(0xFF1B1A17),
    onBackground = Color(0xFFEAE4D9),
    surface = Color(0xFF24231F),
    onSurface = Color(0xFFEAE4D9),
    surfaceVariant = Color(0xFF35332D),
    onSurfaceVariant = Color(0xFFCAC3B6),
    outline = Color(0xFF999183),
    outlineVariant = Color(0xFF4B473E),
)

/**
 * The three explicit styles replace the library defaults for those slots, then every slot is
 * shrunk; for example headlineLarge goes from 34 sp to 32 sp and titleLarge from 21 sp to 19 sp,
 * while the -1 sp letter spacing is kept.
 */
private val CompactTypography = Typography(
    headlineLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold),
).let { base ->
    base.copy(
        displayLarge = smallerText(base.displayLarge),
        displayMedium = smallerText(base.displayMedium),
        displaySmall = smallerText(base.displaySmall),
        headlineLarge = smallerText(base.headlineLarge),
        headlineMedium = smallerText(base.headlineMedium),
        headlineSmall = smallerText(base.headlineSmall),
        titleLarge = smallerText(base.titleLarge),
        titleMedium = smallerText(base.titleMedium),
        titleSmall = smallerText(base.titleSmall),
        bodyLarge = smallerText(base.bodyLarge),
        bodyMedium = smallerText(base.bodyMedium),
        bodySmall = smallerText(base.bodySmall),
        labelLarge = smallerText(base.labelLarge),
        labelMedium = smallerText(base.labelMedium),
        labelSmall = smallerText(base.labelSmall),
    )
}

// Regular sizes are the compact ones stepped back up.
private val RegularTypography = CompactTypography.copy(
    displayLarge = largerText(CompactTypography.displayLarge),
    displayMedium = largerText(CompactTypography.displayMedium),
    displaySmall = largerText(CompactTypography.displaySmall),
    headlineLarge = largerText(CompactTypography.headlineLarge),
    headlineMedium = largerText(CompactTypography.headlineMedium),
    headlineSmall = largerText(CompactTypography.headlineSmall),
    titleLarge = largerText(CompactTypography.titleLarge),
    titleMedium = largerText(CompactTypography.titleMedium),
    titleSmall = largerText(CompactTypography.titleSmall),
    bodyLarge = largerText(CompactTypography.bodyLarge),
    bodyMedium = largerText(CompactTypography.bodyMedium),
    bodySmall = largerText(CompactTypography.bodySmall),
    labelLarge = largerText(CompactTypography.labelLarge),
    labelMedium = largerText(CompactTypography.labelMedium),
    labelSmall = largerText(CompactTypography.labelSmall),
)

/**
 * The defaults follow the system dark setting and pick compact text, so callers passing only
 * content get the smaller type scale.
 */
@Composable
fun SharedBrightTheme(
    dark: Boolean = isSystemInDarkTheme(),
    compactText: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Shapes are the same in both modes; only colors and typography switch on the flags.
    MaterialTheme(
        colorScheme = if (dark) NightColors else PaperColors,
        shapes = Shapes(
            small = RoundedCornerShape(12.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(28.dp),
        ),
        typography = if (compactText) CompactTypography else RegularTypography,
        content = content,
    )
}

/**
 * Subtracts 2 sp from the font size, and from the line height only when it is in sp; an
 * unspecified or em line height passes through unchanged, as for the three explicit styles above,
 * which set none.
 */
private fun smallerText(style: TextStyle): TextStyle {
    val smaller = 2f
    return style.copy(
        fontSize = (style.fontSize.value - smaller).sp,
        lineHeight = if (style.lineHeight.isSp) (style.lineHeight.value - smaller).sp else style.lineHeight,
    )
}

/**
 * Mirror of smallerText, adding 2 sp, so applying it to a compact style restores the size: a 32 sp
 * headlineLarge becomes 34 sp again, with letter spacing and other fields copied untouched.
 */
private fun largerText(style: TextStyle): TextStyle {
    val larger = 2f
    return style.copy(
        fontSize = (style.fontSize.value + larger).sp,
        lineHeight = if (style.lineHeight.isSp) (style.lineHeight.value + larger).sp else style.lineHeight,
    )
}

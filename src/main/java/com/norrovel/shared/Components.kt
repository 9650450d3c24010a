/*
 * Supplies shared Compose pieces: a label and a serif heading, both in the theme's primary color,
 * and a selection chip with a custom border. The chip turns off Material's border and its minimum
 * touch-target padding. An outer Box then restores a 48 dp minimum height. The chip draws its own
 * outline after its content, so a selected chip shows both a filled container and a solid stroke,
 * while an unselected one shows a dashed stroke.
 */
package com.norrovel.shared

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Eyebrow(text: String) {
    Text(text = text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
}

@Composable
fun BrandTitle(text: String = "Bright Note") {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Serif,
        letterSpacing = 0.3.sp,
        lineHeight = 32.sp
    )
}

@Composable
fun SelectionChip(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    // The Box keeps the touch row at least 48 dp tall and centers the chip, because the provider
    // below removes the chip's own minimum-size padding.
    Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
        // A zero minimum interactive size stops FilterChip adding invisible padding, so the drawn
        // border hugs the visible chip.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            FilterChip(
                selected = selected,
                onClick = onClick,
                shape = RoundedCornerShape(8.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                ),
                border = null,
                label = label,
                // Custom border: solid when selected, dashed otherwise
                modifier = Modifier.drawWithContent {
                    drawContent()
                    val strokeWidth = (if (selected) 2f else 1f).dp.toPx()
                    // A stroke is centered on its path, so insetting by half its width keeps it
                    // inside bounds: a 2 dp stroke at density 2 is 4 px, inset 2 px, rect 4 px
                    // smaller per axis.
                    val inset = strokeWidth / 2f
                    val radius = 8.dp.toPx()
                    // Dashes run 5 dp on and 3 dp off; a null path effect draws a solid line.
                    drawRoundRect(
                        color = borderColor,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - strokeWidth, size.height - strokeWidth),
                        cornerRadius = CornerRadius(radius),
                        style = Stroke(
                            width = strokeWidth,
                            pathEffect = if (selected) null else PathEffect.dashPathEffect(
                                floatArrayOf(5.dp.toPx(), 3.dp.toPx())
                            )
                        )
                    )
                }
            )
        }
    }
}

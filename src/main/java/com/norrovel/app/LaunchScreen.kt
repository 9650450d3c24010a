package com.norrovel.app

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 启动页：淡入后停留 2000ms 再淡出，点击任意位置可立即跳过。
 */
@Composable
fun LaunchScreen(onFinished: () -> Unit) {
    val isDark = LocalDarkAppearance.current
    val background = Color(if (isDark) 0xFF1B1A17 else 0xFFF7F4EE)
    val textColor = MaterialTheme.colorScheme.onBackground
    val accent = MaterialTheme.colorScheme.primary
    // Read once per composition lifetime; a change to the system animator setting while this
    // screen is shown is not picked up.
    val animationsEnabled = remember { ValueAnimator.areAnimatorsEnabled() }
    // With animations disabled the content starts fully visible, because the fade-in below is
    // skipped and nothing else would raise the alpha.
    val contentAlpha = remember { Animatable(if (animationsEnabled) 0f else 1f) }
    val exitAlpha = remember { Animatable(1f) }
    // The effect is keyed on Unit and never restarts, so it reads the latest callback through this
    // state instead of the captured parameter.
    val currentOnFinished by rememberUpdatedState(onFinished)

    LaunchedEffect(Unit) {
        if (animationsEnabled) {
            contentAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing)
            )
        }
        // The hold runs even when animations are off, so the screen still lasts 2000ms before
        // finishing unless skipped; with animations on the total is 500 + 2000 + 500 = 3000ms.
        delay(2_000)
        if (animationsEnabled) exitAlpha.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 500))
        // Skip, back and this timer all call the callback, so it can run more than once; the
        // caller must tolerate repeat calls.
        currentOnFinished()
    }

    BackHandler { currentOnFinished() }

    val skipInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = exitAlpha.value }
            .background(background)
            .clickable(
                interactionSource = skipInteraction,
                indication = null,
                role = Role.Button,
                onClickLabel = "进入 Bright Note",
                onClick = { currentOnFinished() }
            )
    ) {
        // Below 560dp of height the icon block, its spacing and upward offset shrink so the
        // stacked text still fits.
        val compact = maxHeight < 560.dp
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The glow is centred slightly above the middle, near where the offset icon block
            // sits, and its radius scales with width (70%).
            val glowCenter = Offset(size.width * 0.5f, size.height * 0.39f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        if (isDark) Color(0xFF665027).copy(alpha = 0.24f)
                        else Color(0xFFFFE4A2).copy(alpha = 0.48f),
                        Color.Transparent
                    ),
                    center = glowCenter,
                    radius = size.width * 0.7f
                ),
                radius = size.width * 0.7f,
                center = glowCenter
            )
            // Four faint rules start at 78% of the height and are spaced 18dp apart.
            repeat(4) { index ->
                val y = size.height * 0.78f + index * 18.dp.toPx()
                drawLine(
                    color = accent.copy(alpha = if (isDark) 0.05f else 0.045f),
                    start = Offset(size.width * 0.12f, y),
                    end = Offset(size.width * 0.88f, y),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = if (compact) (-12).dp else (-32).dp)
                .padding(horizontal = 28.dp)
                .graphicsLayer {
                alpha = contentAlpha.value
                // The content rises into place as it fades in: at alpha 0 it sits 16dp lower, at
                // alpha 0.5 it sits 8dp lower, at alpha 1 it rests at its laid-out position.
                translationY = (1f - contentAlpha.value) * 16.dp.toPx()
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Box(modifier = Modifier.size(if (compact) 142.dp else 186.dp), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(if (compact) 98.dp else 132.dp)
                        .graphicsLayer { rotationZ = 7f }
                        .shadow(12.dp, RoundedCornerShape(24.dp))
                        .background(if (isDark) Color(0xFF494337) else Color(0xFFFFFDFA), RoundedCornerShape(24.dp))
                )
                Image(
                    painter = painterResource(id = R.drawable.bright_note_icon),
                    contentDescription = null,
                    modifier = Modifier
                        .size(if (compact) 112.dp else 148.dp)
                        .graphicsLayer {
                            // Tied to the fade-in progress: at alpha 0 the icon is tilted -6° and
                            // scaled to 0.92; at alpha 1 it reaches -3° and full size, counter to
                            // the card's +7° tilt.
                            rotationZ = -6f + contentAlpha.value * 3f
                            val iconScale = 0.92f + contentAlpha.value * 0.08f
                            scaleX = iconScale
                            scaleY = iconScale
                        }
                        .shadow(18.dp, RoundedCornerShape(26.dp))
                )
            }
            Spacer(Modifier.height(if (compact) 14.dp else 22.dp))
            Text(
                text = "Bright Note",
                color = textColor,
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Serif,
                letterSpacing = (-0.5).sp,
                lineHeight = 46.sp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "随 心 记",
                color = accent,
                fontSize = 11.sp,
                letterSpacing = 3.sp
            )
            Spacer(Modifier.height(24.dp))
            Box(
                modifier = Modifier
                    .width(28.dp)
                    .height(2.dp)
                    .background(accent.copy(alpha = 0.5f), RoundedCornerShape(1.dp))
            )
            Spacer(Modifier.height(18.dp))
            Text(
                text = "把灵感，留在此刻。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                letterSpacing = 1.sp
            )
        }

        Text(
            text = "每一页，都值得珍藏",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
            fontSize = 9.sp,
            letterSpacing = 2.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(bottom = 28.dp)
        )
    }
}

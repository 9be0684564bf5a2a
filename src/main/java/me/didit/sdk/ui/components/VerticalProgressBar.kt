/*
 * Draws a vertical bar on a Canvas: a faint rounded track at full size, then, when progress is
 * above zero, a gradient fill anchored at the top whose height is the clamped fraction of the
 * track.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Vertical progress bar with a rounded track.
 * Fills from top to bottom.
 */
@Composable
fun VerticalProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.progressBarHeight,
    width: Dp = DiditDimensions.progressBarWidth
) {
    val trackColor = ThemeManager.surface2.copy(alpha = 0.3f)
    val progressColor = ThemeManager.button1
    val progressColorAlpha = ThemeManager.button1.copy(alpha = 0.8f)

    Canvas(
        modifier = modifier
            .width(width)
            .height(height)
    ) {
        // A radius of half the width makes the narrow ends fully round.
        val cornerRadius = size.width / 2

        // Draw background track
        drawRoundRect(
            color = trackColor,
            topLeft = Offset.Zero,
            size = size,
            cornerRadius = CornerRadius(cornerRadius, cornerRadius)
        )

        // Draw progress (fills from top)
        if (progress > 0f) {
            // Clamping keeps the fill inside the track: on a 100px track, 0.25 gives 25px and 1.5
            // gives the full 100px.
            val progressHeight = size.height * progress.coerceIn(0f, 1f)

            // The gradient ends at progressHeight rather than the track height, so the whole fade
            // from button1 to its 0.8-alpha copy falls within the filled part.
            drawRoundRect(
                brush = Brush.verticalGradient(
                    colors = listOf(progressColor, progressColorAlpha),
                    startY = 0f,
                    endY = progressHeight
                ),
                topLeft = Offset.Zero,
                size = Size(size.width, progressHeight),
                cornerRadius = CornerRadius(size.width / 2, size.width / 2)
            )
        }
    }
}

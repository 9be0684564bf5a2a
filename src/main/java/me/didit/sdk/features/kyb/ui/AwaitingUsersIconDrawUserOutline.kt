/*
 * Draws an outlined circle and an arc below it, both 2.5 dp strokes in pillText. The circle,
 * radius 10 dp at (28, 22), spans y 12 to 32 dp, and the arc's oval box starts at y 32, so the
 * arc's top meets the circle's bottom.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

// Outlined circle with an arc drawn below it.
internal object AwaitingUsersIconDrawUserOutline : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)

            drawCircle(
                color = ThemeManager.pillText,
                radius = 10.dp.toPx(),
                center = Offset(28.dp.toPx(), 22.dp.toPx()),
                style = stroke,
            )
            // Sweeping 130 degrees from 205 passes 270, the top of the oval, so only the upper
            // part of the 36 by 32 dp oval is drawn.
            drawArc(
                color = ThemeManager.pillText,
                startAngle = 205f,
                sweepAngle = 130f,
                useCenter = false,
                topLeft = Offset(10.dp.toPx(), 32.dp.toPx()),
                size = Size(36.dp.toPx(), 32.dp.toPx()),
                style = stroke,
            )
        }
    }
}

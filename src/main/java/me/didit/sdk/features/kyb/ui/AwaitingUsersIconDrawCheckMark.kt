/*
 * Draws a check mark as an open two-segment path in buttonText1: down from (2.5, 6) to (5, 8.5)
 * dp, then up to (9.5, 3.5) dp.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

// Check mark stroke.
internal object AwaitingUsersIconDrawCheckMark : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        with(canvas) {
            // Stroke style only, so the open path is outlined and never filled; round caps soften
            // both ends.
            val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)

            val arrow = Path()
            arrow.moveTo(2.5.dp.toPx(), 6.dp.toPx())
            arrow.lineTo(5.dp.toPx(), 8.5.dp.toPx())
            arrow.lineTo(9.5.dp.toPx(), 3.5.dp.toPx())

            drawPath(
                path = arrow,
                color = ThemeManager.buttonText1,
                style = stroke,
            )
        }
    }
}

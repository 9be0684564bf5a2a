/*
 * Draws a chain-link glyph in button1, with every size given in dp and converted through the
 * scope's density. A diagonal bar joins (5.7, 8.3) and (8.3, 5.7) dp, and two 5.8 dp arcs sit at
 * its ends, boxed from x 1.8 and x 6.4.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Draws a small link-chain glyph: a diagonal bar between two open arcs.
 */
internal object LinkIconDrawChainGlyph : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val strokeW = 1.5.dp.toPx()
            val cap = StrokeCap.Round
            // Shared by both arcs. Each sweeps 210 degrees, and their starts, 215 and 35, differ
            // by 180, so the two 150-degree openings face opposite ways.
            val stroke = Stroke(width = strokeW, cap = cap)
            // Connecting bar
            drawLine(ThemeManager.button1, Offset(5.7.dp.toPx(), 8.3.dp.toPx()), Offset(8.3.dp.toPx(), 5.7.dp.toPx()), strokeW, cap)
            // Lower-left link
            drawArc(
                color = ThemeManager.button1,
                startAngle = 215f,
                sweepAngle = 210f,
                useCenter = false,
                topLeft = Offset(1.8.dp.toPx(), 6.8.dp.toPx()),
                size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
                style = stroke
            )
            // Upper-right link
            drawArc(
                color = ThemeManager.button1,
                startAngle = 35f,
                sweepAngle = 210f,
                useCenter = false,
                topLeft = Offset(6.4.dp.toPx(), 1.4.dp.toPx()),
                size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
                style = stroke
            )
        }
    }
}

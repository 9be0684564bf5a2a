/*
 * Draws a 1 dp horizontal rule in the theme's secondary colour at 20% alpha. It extends spacingLG
 * past both sides of the width its parent offers, while still taking up only that width in layout.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ButtonSeparator() {
    // Rounds spacingLG to whole pixels, so the layout arithmetic below stays in integers.
    val overflowPx = with(LocalDensity.current) { DiditDimensions.spacingLG.roundToPx() }
    val modifier = Modifier
        // Measure wider by overflowPx on each side and shift left so the line reaches past the parent's bounds
        .layout { measurable, constraints ->
            val placeable = measurable.measure(
                constraints.copy(maxWidth = constraints.maxWidth + overflowPx * 2)
            )
            // Reports the widened width minus the overflow so the parent reserves only its own
            // width. For example, with maxWidth 300 and overflow 16, the line measures 332 and
            // reports 300. coerceAtLeast(0) keeps the reported width non-negative.
            layout((placeable.width - overflowPx * 2).coerceAtLeast(0), placeable.height) {
                // With the offset of -16, the 332 px line spans from -16 to 316.
                placeable.place(-overflowPx, 0)
            }
        }
        .fillMaxWidth()
        .height(1.dp)
        .background(ThemeManager.secondary.copy(alpha = 0.20f), RectangleShape)
    Box(modifier)
}

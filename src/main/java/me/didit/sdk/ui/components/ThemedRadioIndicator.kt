/*
 * Draws a 22dp circular radio indicator whose ring and inner dot both take ThemeManager.panel;
 * selection changes only the ring's opacity and whether the centered 11dp dot is drawn.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Single-select radio indicator; colors follow ThemeManager.
 */
@Composable
fun ThemedRadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // The unselected ring keeps the panel hue at 0.4 alpha, so it reads as inactive without
    // needing a separate color.
    val outline = if (isSelected) {
        ThemeManager.panel
    } else {
        ThemeManager.panel.copy(alpha = 0.4f)
    }

    Box(
        modifier = modifier
            .size(22.dp)
            .border(width = 2.dp, color = outline, shape = CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .background(ThemeManager.panel, CircleShape)
            )
        }
    }
}

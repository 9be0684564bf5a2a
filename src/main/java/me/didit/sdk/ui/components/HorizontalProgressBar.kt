/*
 * Draws totalSteps equal-width rounded segments, fully opaque up to currentStep and faded to 10%
 * alpha after it.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Horizontal progress bar showing segmented steps.
 */
@Composable
fun HorizontalProgressBar(
    currentStep: Int,
    totalSteps: Int,
    modifier: Modifier = Modifier
) {
    if (totalSteps <= 0) {
        // Zero or negative totalSteps renders nothing.
        return
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (index in 0 until totalSteps) {
            // currentStep counts from 1, so currentStep 2 lights indices 0 and 1, and currentStep
            // 0 lights none.
            val isActive = index <= currentStep - 1
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .alpha(if (isActive) 1f else 0.1f)
                    .background(ThemeManager.primary, CircleShape)
            )
        }
    }
}

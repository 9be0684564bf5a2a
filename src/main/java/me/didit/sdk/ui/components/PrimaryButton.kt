/*
 * Wraps a Material3 Button as a full-width, fixed-height themed action that shows either a text
 * label or a progress spinner. The caller's enabled and loading flags combine into the Button's
 * own enabled state, while the visual dimming follows enabled alone.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Primary action button:
 * - Full width
 * - [DiditDimensions.buttonHeight] tall
 * - Brand-colored background (ThemeManager.button1) and text (buttonText1)
 * - Loading state swaps the text for a small spinner
 * - 50% alpha for the disabled state
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Loading also blocks clicks: enabled=true with loading=true yields false, so onClick cannot
    // fire while the spinner shows.
    val enabledState = enabled && !loading
    // Disabled colors repeat the enabled ones, so the 0.5 alpha, applied only when enabled is
    // false, is the sole visible cue of disabling; a loading button stays fully opaque.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabledState,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = ThemeManager.button1,
            contentColor = ThemeManager.buttonText1,
            disabledContainerColor = ThemeManager.button1,
            disabledContentColor = ThemeManager.buttonText1,
        ),
    ) {
        // The spinner replaces the label entirely, so the button keeps its height but shows no
        // text while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeManager.buttonText1,
                strokeWidth = 2.5.dp,
            )
        } else {
            Text(
                text = text,
                style = DiditTypography.button,
            )
        }
    }
}

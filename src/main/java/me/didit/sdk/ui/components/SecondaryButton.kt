/*
 * Outlined Compose button whose enabled and loading flags decide whether it accepts clicks,
 * whether it shows a spinner or its label, and how faded it appears.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Secondary action button, the companion of [PrimaryButton]:
 * - Full width, [DiditDimensions.buttonHeight] tall
 * - Light background (ThemeManager.button2) with a thin border and dark text (buttonText2)
 * - Loading state swaps the text for a small spinner
 * - 50% alpha for the disabled state
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Clicks are blocked while loading as well as when disabled; for example, enabled=true with
    // loading=true gives enabledState false.
    val enabledState = enabled && !loading
    // Opacity follows enabled alone, so a loading button stays at full opacity while a disabled
    // one drops to 0.5. The disabled colors equal the enabled ones, which leaves alpha as the only
    // visual sign of the disabled state.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabledState,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        border = BorderStroke(1.dp, ThemeManager.surface2),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = ThemeManager.button2,
            contentColor = ThemeManager.buttonText2,
            disabledContainerColor = ThemeManager.button2,
            disabledContentColor = ThemeManager.buttonText2,
        ),
    ) {
        // While loading, the spinner replaces the text entirely; it is 24dp with a 2.5dp stroke in
        // the button's text color.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = ThemeManager.buttonText2,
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

/*
 * Draws the top bar of a feature step: an optional back button, a horizontal progress bar for
 * currentStep of totalSteps, and an optional close button. ThemeManager.hideProgressBar swaps the
 * bar for empty space, and the composable draws nothing at all when the bar is hidden and neither
 * callback is given. Each missing button is replaced by a 20.dp spacer, so the middle slot keeps
 * the same width and position whichever buttons are present.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close

@Composable
fun FeatureStepsHeader(
    currentStep: Int,
    totalSteps: Int,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Returning early here means the composable takes no layout space, instead of leaving an empty
    // 36.dp strip.
    if (ThemeManager.hideProgressBar && onBack == null && onClose == null) return

    // The height is applied before the padding, so the 36.dp total includes the top spacingXS, and
    // the content gets the rest.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onBack keeps a 20.dp spacer of the same width as the icon, so the middle slot
        // does not shift left.
        if (onBack != null) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(20.dp).clickable(onClick = onBack),
                tint = ThemeManager.primary,
            )
        } else {
            Spacer(Modifier.width(20.dp))
        }

        // Both branches take weight(1f), so with the bar hidden the close button still stays
        // pinned to the right edge.
        if (ThemeManager.hideProgressBar) {
            Spacer(Modifier.weight(1f))
        } else {
            HorizontalProgressBar(
                currentStep = currentStep,
                totalSteps = totalSteps,
                modifier = Modifier.weight(1f),
            )
        }

        // This mirrors the back slot: a null onClose leaves an equal 20.dp spacer, keeping the
        // middle slot centred.
        if (onClose != null) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Close",
                modifier = Modifier.size(20.dp).clickable(onClick = onClose),
                tint = ThemeManager.primary,
            )
        } else {
            Spacer(Modifier.width(20.dp))
        }
    }
}

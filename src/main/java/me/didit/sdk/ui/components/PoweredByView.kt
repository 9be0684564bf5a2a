/*
 * Renders a full-width row holding a localized "powered by" caption in the theme's secondary
 * color, followed by the small app logo, with both items centered together as a group.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * "Powered by" watermark block: a caption followed by the app logo,
 * laid out in a horizontally centered row.
 */
@Composable
fun PoweredByView(modifier: Modifier = Modifier) {
    // Arrangement.spacedBy with CenterHorizontally puts spacingSM between caption and logo and
    // centers the pair; vertical padding is spacingSM, horizontal padding zero.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.common_powered_by),
            color = ThemeManager.secondary,
            style = DiditTypography.caption,
        )
        // The logo follows the caption in the row, so it sits after the text in the current layout
        // direction.
        AppLogoSmall()
    }
}

/*
 * Renders one tappable country entry for a picker list, with the flag, the name and a radio
 * indicator laid out in a row. It gets a faint tint when selected and calls the caller's onClick
 * when tapped.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun CountryRow(
    country: Country,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The size is a percentage of the row's corners. The same shape feeds clip and background, so
    // the tint and the click ripple keep one rounded outline.
    val shape = RoundedCornerShape(8)
    // Padding comes after clickable in the chain, so the padded margin still counts as part of the
    // touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isSelected) Color.Black.copy(alpha = 0.03f) else Color.Transparent,
                shape
            )
            .clickable(onClick = onClick)
            .padding(
                horizontal = DiditDimensions.spacingMD,
                vertical = DiditDimensions.spacingSM
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteFlagView(country.code, 32.dp)

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // weight(1f) gives the name all the leftover width, which pushes the radio indicator to
        // the trailing edge.
        Text(
            text = country.name,
            modifier = Modifier.weight(1f),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )

        ThemedRadioIndicator(
            isSelected = isSelected
        )
    }
}

/*
 * Renders a labeled country picker for the document step: an uppercase caption above a rounded
 * surface that shows either the chosen country's flag and name or a prompt to select one. Colors,
 * corner radius, spacing and text styles all come from the theme, dimension and typography
 * objects, so the view keeps no state of its own. The caller owns the selected country and reacts
 * to taps through the click callback.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The caller's modifier applies only to the outer column; the inner row builds its own modifier
 * chain.
 */
@Composable
internal fun SelectedCountryView(
    country: Country?,
    showDropdownIndicator: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val themeManager = ThemeManager
    val shape = RoundedCornerShape(themeManager.radiusButton)
    val dimensions = DiditDimensions
    val typography = DiditTypography

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(dimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.document_country_label).uppercase(),
            style = typography.caption.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            ),
            color = themeManager.surface1
        )

        // Clipping before the background and clickable modifiers keeps the ripple inside the
        // rounded shape. Padding comes last, so the padded area is part of the touch target.
        // Clicks are enabled only when the dropdown indicator is shown, so passing false turns the
        // row into a read-only display and onClick is never called.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(themeManager.surface2, shape)
                .clickable(enabled = showDropdownIndicator, onClick = onClick)
                .padding(
                    horizontal = dimensions.spacingMD,
                    vertical = dimensions.spacingSM
                )
        ) {
            // A null country falls back to the localized select prompt, with no flag.
            if (country != null) {
                RemoteFlagView(
                    countryCode = country.code,
                    size = 24.dp
                )

                Spacer(modifier = Modifier.width(dimensions.spacingMD))

                // weight(1f) gives the name the remaining width, which pushes the arrow icon to
                // the row's end.
                Text(
                    text = country.name,
                    style = typography.body,
                    color = themeManager.pillText,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Text(
                    text = stringResource(R.string.document_select_country),
                    style = typography.body,
                    color = themeManager.pillText,
                    modifier = Modifier.weight(1f)
                )
            }

            // The arrow appears exactly when the row is clickable, since both depend on
            // showDropdownIndicator.
            if (showDropdownIndicator) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = "Select country",
                    tint = themeManager.pillText,
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }
}

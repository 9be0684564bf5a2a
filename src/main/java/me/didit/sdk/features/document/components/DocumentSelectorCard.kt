/*
 * Draws a full-width, tappable row with a document type's icon, its label and a radio-style
 * indicator at the end. The card keeps no selection state of its own: the caller passes isSelected
 * and must change it from onClick. The private RadioIndicator draws an outlined circle that is
 * dimmed when not selected and holds a filled dot when selected.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Selectable card for a document type, with a radio indicator.
 */
@Composable
fun DocumentSelectorCard(
    documentType: DocumentType,
    isSelected: Boolean,
    countryCode: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and background, so the fill and the click ripple follow the same
    // rounded corners.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // Clip comes before clickable so the ripple stays inside the rounded corners, and padding
    // comes after clickable so the padded area also takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .clickable { onClick() }
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because it is decorative and the Text beside it
        // carries the label.
        Icon(
            painter = painterResource(id = documentType.iconResId),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ThemeManager.pillText
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // The weight of 1 makes the label fill the width left over, which pushes the radio
        // indicator to the end edge.
        Text(
            text = stringResource(id = documentType.stringResId),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
            modifier = Modifier.weight(1f)
        )

        RadioIndicator(isSelected = isSelected)
    }
}

@Composable
private fun RadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // When not selected, the ring uses the panel color at 40% alpha.
    val strokeColor = if (isSelected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)
    Box(
        modifier = modifier
            .size(18.dp)
            .border(2.dp, strokeColor, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The 18dp ring has a 2dp border, which leaves a 14dp inner area, so the 10dp dot sits
        // with a 2dp gap on each side.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(ThemeManager.panel, CircleShape)
            )
        }
    }
}

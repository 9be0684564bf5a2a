/*
 * Draws one proof-of-address document option as a full-width clickable row with an icon, a label
 * and a radio circle. The caller owns selection state: it passes `isSelected` in and receives taps
 * through `onClick`. Only the private radio indicator reflects selection, so the row background
 * stays the same whether or not the option is chosen.
 */
package me.didit.sdk.features.poa.components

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

import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document type selection card.
 */
@Composable
fun PoaDocumentCard(documentType: POADocumentType, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
  // The same shape is used for both clip and background, so the fill and the click ripple share
  // the rounded corners.
  val shape = RoundedCornerShape(ThemeManager.radiusButton)
  val bgSurface2 = ThemeManager.surface2

  // The modifier order matters: clip, then background, then clickable, then padding. Because
  // padding comes last, the click area and ripple cover the padded space as well.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .clip(shape)
      .background(
        bgSurface2,
        shape,
      )
      .clickable(onClick = onClick)
      .padding(
        horizontal = DiditDimensions.spacingLG,
        vertical = DiditDimensions.spacingMD,
      ),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Icon
    Icon(
      painter = painterResource(documentType.iconResId),
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = ThemeManager.pillText,
    )

    // The label's weight(1f) takes all the width left after the icon and this spacer, which pushes
    // the radio indicator to the end of the row.
    Spacer(
      Modifier.width(DiditDimensions.spacingMD),
    )

    // Label
    Text(
      text = stringResource(documentType.displayNameResId),
      modifier = Modifier.weight(1f),
      color = ThemeManager.pillText,
      style = DiditTypography.body,
    )

    // Radio indicator
    PoaRadioIndicator(isSelected = isSelected)
  }
}

/**
 * Custom radio circle: outer ring (2dp border) + inner filled dot when selected.
 * Uses the theme panel color for both border and inner dot; the border is dimmed when not selected.
 */
@Composable
private fun PoaRadioIndicator(isSelected: Boolean, modifier: Modifier = Modifier) {
  val panel = ThemeManager.panel
  // copy sets alpha to exactly 0.4 whatever the panel's own alpha is, so an unselected ring is
  // always drawn at 40% opacity.
  val borderColor = if (isSelected) panel else panel.copy(alpha = 0.4f)
  Box(
    modifier = modifier
      .size(22.dp)
      .border(
        width = 2.dp,
        color = borderColor,
        shape = CircleShape,
      ),
    contentAlignment = Alignment.Center,
  ) {
    // The 12dp dot sits centered in the 22dp box, inside a 2dp ring on each side. That leaves an
    // 18dp interior, so the gap is (18 − 12) / 2 = 3dp all round.
    if (isSelected) {
      Box(
        modifier = Modifier.size(12.dp)
          .background(ThemeManager.panel, CircleShape),
      )
    }
  }
}

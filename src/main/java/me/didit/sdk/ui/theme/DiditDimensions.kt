/*
 * Holds static spacing, corner-radius and size tokens in dp. ThemeManager mirrors only
 * radiusButton and radiusPanel: it overrides those two from the session's white label and restores
 * these values on reset.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.dp

object DiditDimensions {
    /**
     * A unitless Float, unlike every other value here; for example 300 / 1.586 ≈ 189.2.
     */
    const val documentFrameAspectRatio = 1.586f
    val spacingXXS = 2.dp
    val spacingXS = 4.dp
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingLG = 16.dp
    val spacingXL = 24.dp
    val spacingXXL = 32.dp
    val spacingXXXL = 48.dp
    val radiusButton = 12.dp
    val radiusMedium = 16.dp
    val radiusLarge = 20.dp
    val radiusExtraLarge = 24.dp
    val radiusPanel = 10.dp
    /**
     * Far above half of any realistic component height, so a rounded-corner shape with this radius
     * gets fully round ends, since Compose clamps corner sizes to half the smaller side.
     */
    val radiusFull = 9999.dp
    val buttonHeight = 44.dp
    val buttonHeightMin = 36.dp
    val buttonHeightMax = 48.dp
    val buttonPaddingHorizontal = 24.dp
    val buttonIconSize = 24.dp
    val progressBarWidth = 8.dp
    val progressBarHeight = 200.dp
    val horizontalProgressBarHeight = 4.dp
    val logoHeight = 24.dp
    val logoHeightSmall = 26.dp
    val logoHeightMax = 41.dp
    val logoHeightLarge = 32.dp
    val iconSmall = 16.dp
    val iconMedium = 20.dp
    val iconLarge = 24.dp
    val iconExtraLarge = 32.dp
    val iconHuge = 48.dp
    val cardMaxWidth = 586.dp
    val cardMaxHeight = 750.dp
    val cardPadding = 24.dp
    val cardPaddingLarge = 32.dp
    val documentCardHeight = 64.dp
    val documentIconSize = 40.dp
    val faceCircleDiameter = 280.dp
    val captureButtonSize = 72.dp
}

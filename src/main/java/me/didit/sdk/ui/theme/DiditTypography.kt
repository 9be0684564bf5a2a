/*
 * Builds the SDK's text styles from fixed font sizes, line-height multipliers and letter spacings,
 * all sharing one current font family. setFontFamily and resetFont change that family and then
 * rebuild every style. A TextStyle read before the change keeps the old family, so callers must
 * read the style again afterwards. The same parameters appear in the initializers below and in
 * rebuildStyles, so a style change must be made in both places.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

object DiditTypography {

    val fontXS = 13.sp
    val fontSM = 15.sp
    val fontBase = 17.sp
    val fontMD = 19.sp
    val fontLG = 21.sp
    val fontXL = 23.sp
    val fontXXL = 27.sp
    val fontXXXL = 34.sp

    /**
     * Multipliers of the font size, not sp values; body's 17 sp × 1.4 gives a 23.8 sp line height.
     */
    private const val lineHeightTight = 1.1f
    private const val lineHeightNormal = 1.22f
    private const val lineHeightRelaxed = 1.4f
    private const val lineHeightLoose = 1.5f

    /**
     * Absolute sp amounts, applied unchanged whatever the font size.
     */
    private val letterSpacingTight = (-0.84).sp
    private val letterSpacingNormal = (-0.78).sp
    private val letterSpacingWide = 0.18.sp

    /**
     * Must stay declared before the style properties: object properties initialize in order, and
     * buildStyle reads this field, so a later declaration would leave it unset when the first
     * styles are built.
     */
    private var currentFontFamily: FontFamily = FontFamily.Default

    /**
     * Unlike ThemeManager's values these are plain fields, not Compose state, so a font change
     * does not by itself make composables that read them recompose.
     */
    var largeTitle = buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight)
        private set
    var title = buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal)
        private set
    var headline = buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal)
        private set
    var body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set
    var bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set
    var caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set
    var smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        private set
    var button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        private set
    var stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        private set
    var stepTitle = buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal)
        private set
    var link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    /**
     * Derives the line height from the font size: title's 27 sp × 1.22 gives 32.94 sp.
     */
    private fun buildStyle(fontWeight: FontWeight, fontSize: TextUnit, lineHeightMultiplier: Float, letterSpacing: TextUnit): TextStyle {
        // line height scales with the font size
        return TextStyle(
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontFamily = currentFontFamily,
            letterSpacing = letterSpacing,
            lineHeight = (fontSize.value * lineHeightMultiplier).sp,
        )
    }

    /**
     * Passing null ends in the same state as resetFont.
     */
    fun setFontFamily(fontFamily: FontFamily?) {
        currentFontFamily = fontFamily ?: FontFamily.Default
        rebuildStyles()
    }

    fun resetFont() {
        currentFontFamily = FontFamily.Default
        rebuildStyles()
    }

    /**
     * Reads currentFontFamily, so callers must assign the family before calling this.
     */
    private fun rebuildStyles() {
        largeTitle = buildStyle(FontWeight.Bold, fontXXXL, lineHeightTight, letterSpacingTight)
        title = buildStyle(FontWeight.Bold, fontXXL, lineHeightNormal, letterSpacingNormal)
        headline = buildStyle(FontWeight.Bold, fontLG, lineHeightNormal, letterSpacingNormal)
        body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        stepTitle = buildStyle(FontWeight.Bold, fontBase, lineHeightNormal, letterSpacingNormal)
        link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
    }
}

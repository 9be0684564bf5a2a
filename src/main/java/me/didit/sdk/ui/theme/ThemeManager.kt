/*
 * Holds the colours, corner radii and branding values the SDK screens read, each as Compose
 * snapshot state, so composables reading them recompose when they change. applyWhiteLabel copies a
 * session's WhiteLabelConfig in, falling back colour by colour to DiditColors. A null config calls
 * reset, which restores the DiditColors and DiditDimensions values and the initial branding
 * defaults. The setters are private, so these two methods are the only writers.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.WhiteLabelConfig

object ThemeManager {

    var background by mutableStateOf(DiditColors.background)
        private set
    var onBackground by mutableStateOf(DiditColors.onBackground)
        private set
    var primary by mutableStateOf(DiditColors.primary)
        private set
    var secondary by mutableStateOf(DiditColors.secondary)
        private set
    var button1 by mutableStateOf(DiditColors.button1)
        private set
    var button2 by mutableStateOf(DiditColors.button2)
        private set
    var buttonText1 by mutableStateOf(DiditColors.buttonText1)
        private set
    var buttonText2 by mutableStateOf(DiditColors.buttonText2)
        private set
    var panel by mutableStateOf(DiditColors.panel)
        private set
    var panel10 by mutableStateOf(DiditColors.panel10)
        private set
    var onPanel1 by mutableStateOf(DiditColors.onPanel1)
        private set
    var onPanel2 by mutableStateOf(DiditColors.onPanel2)
        private set
    var pillText by mutableStateOf(DiditColors.pillText)
        private set
    var radiusButton by mutableStateOf(DiditDimensions.radiusButton)
        private set
    var radiusPanel by mutableStateOf(DiditDimensions.radiusPanel)
        private set
    var appName by mutableStateOf<String?>(null)
        private set
    var logoUrl by mutableStateOf<String?>(null)
        private set
    var privacyPolicyUrl by mutableStateOf<String?>(null)
        private set
    var skipWelcomeScreen by mutableStateOf(false)
        private set
    var hideProgressBar by mutableStateOf(false)
        private set
    /**
     * A family name held as text; nothing in this object passes it to DiditTypography, and "Inter"
     * is both its initial and its reset value.
     */
    var fontFamily by mutableStateOf("Inter")
        private set

    /**
     * Derived getters read the state on every access, so they follow later changes. placeholder
     * keeps pillText's RGB and sets alpha to 0.5, and surface1 and surface2 simply alias the two
     * on-panel colours.
     */
    val placeholder: Color get() = pillText.copy(alpha = 0.5f)

    val surface1: Color get() = onPanel1

    val surface2: Color get() = onPanel2

    fun applyWhiteLabel(whiteLabel: WhiteLabelConfig?) {
        if (whiteLabel == null) {
            reset()
            return
        }
        background = whiteLabel.colorBackground.toColor(DiditColors.background)
        onBackground = whiteLabel.colorOnBackground.toColor(DiditColors.onBackground)
        primary = whiteLabel.colorPrimary.toColor(DiditColors.primary)
        secondary = whiteLabel.colorSecondary.toColor(DiditColors.secondary)
        button1 = whiteLabel.colorButton1.toColor(DiditColors.button1)
        button2 = whiteLabel.colorButton2.toColor(DiditColors.button2)
        buttonText1 = whiteLabel.colorButtonText1.toColor(DiditColors.buttonText1)
        buttonText2 = whiteLabel.colorButtonText2.toColor(DiditColors.buttonText2)
        panel = whiteLabel.colorPanel.toColor(DiditColors.panel)
        panel10 = whiteLabel.colorPanel10.toColor(DiditColors.panel10)
        onPanel1 = whiteLabel.colorOnPanel1.toColor(DiditColors.onPanel1)
        onPanel2 = whiteLabel.colorOnPanel2.toColor(DiditColors.onPanel2)
        pillText = whiteLabel.colorPillText.toColor(DiditColors.pillText)
        // The radii take the config's numbers directly as dp, with no fallback to DiditDimensions;
        // a value of 8 gives 8.dp.
        radiusButton = whiteLabel.borderRadiusButtons.dp
        radiusPanel = whiteLabel.borderRadiusPanel.dp
        // Text and flag values are copied as given, so an earlier session's branding is
        // overwritten, not merged.
        appName = whiteLabel.appName
        logoUrl = whiteLabel.logoUrl
        privacyPolicyUrl = whiteLabel.privacyPolicyUrl
        skipWelcomeScreen = whiteLabel.skipWelcomeScreen
        hideProgressBar = whiteLabel.hideProgressBar
        fontFamily = whiteLabel.fontFamily
    }

    /**
     * Must match the declaration defaults; a new themed property needs its default here, in its
     * declaration and in applyWhiteLabel.
     */
    fun reset() {
        background = DiditColors.background
        onBackground = DiditColors.onBackground
        primary = DiditColors.primary
        secondary = DiditColors.secondary
        button1 = DiditColors.button1
        button2 = DiditColors.button2
        buttonText1 = DiditColors.buttonText1
        buttonText2 = DiditColors.buttonText2
        panel = DiditColors.panel
        panel10 = DiditColors.panel10
        onPanel1 = DiditColors.onPanel1
        onPanel2 = DiditColors.onPanel2
        pillText = DiditColors.pillText
        radiusButton = DiditDimensions.radiusButton
        radiusPanel = DiditDimensions.radiusPanel
        appName = null
        logoUrl = null
        privacyPolicyUrl = null
        skipWelcomeScreen = false
        hideProgressBar = false
        fontFamily = "Inter"
    }

    /** "#rrggbb" or "#aarrggbb"; the default when the text is not a colour. */
    private fun String?.toColor(default: Color): Color =
        try {
            // Null or blank text returns the default without calling parseColor; text that
            // parseColor rejects, such as a five-digit "#12345", throws IllegalArgumentException
            // and also yields the default. Surrounding spaces are trimmed first.
            if (this.isNullOrBlank()) default else Color(android.graphics.Color.parseColor(this.trim()))
        } catch (e: IllegalArgumentException) {
            default
        }
}

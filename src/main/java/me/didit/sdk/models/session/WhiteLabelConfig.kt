/*
 * Turns white-label customization into one settings object for session screens. The object is
 * built either from fixed defaults or from a raw customization object whose missing fields fall
 * back to those same defaults. default() and from() both read the private constants in the
 * companion, so changing a constant changes both paths. Colors stay hex strings and radii plain
 * Ints, and nothing here parses or checks them. Optional settings stay null when absent rather
 * than getting a default.
 */
package me.didit.sdk.models.session

/**
 * After either companion factory, every non-null field holds a real value. A null in a nullable
 * field means that setting was not supplied.
 */
data class WhiteLabelConfig(
    val borderRadiusButtons: Int,
    val borderRadiusPanel: Int,
    val colorBackground: String,
    val colorButtonText1: String,
    val colorButtonText2: String,
    val colorOnBackground: String,
    val colorOnPanel1: String,
    val colorOnPanel2: String,
    val colorPanel: String,
    val colorPanel10: String,
    val colorPrimary: String,
    val colorSecondary: String,
    val colorButton1: String,
    val colorButton2: String,
    val colorPillText: String,
    val fontFamily: String,
    val fontUrl: String?,
    val fontWeights: List<String>,
    val isActive: Boolean,
    val logoUrl: String?,
    val favicon: String?,
    val appName: String?,
    val privacyPolicyUrl: String?,
    /** Duration in seconds. */
    val callbackSeconds: Int?,
    /** Whether to skip the welcome screen. */
    val skipWelcomeScreen: Boolean,
    /** Whether to disable the login option. */
    val disableLoginWithDidit: Boolean?,
    /** Whether to hide the progress bar. */
    val hideProgressBar: Boolean,
) {
    companion object {
        /**
         * Single source of every fallback. A raw object with every field null passed to from()
         * yields a config equal to default(), because both paths use these constants and the same
         * literal fallbacks (false, empty list, null).
         */
        private const val DEFAULT_COLOR_BACKGROUND = "#fefefe"
        private const val DEFAULT_COLOR_PRIMARY = "#1a1a1a"
        private const val DEFAULT_COLOR_SECONDARY = "#9da1a1"
        private const val DEFAULT_COLOR_BUTTON_1 = "#2667ff"
        private const val DEFAULT_COLOR_BUTTON_2 = "#f8f8f8"
        private const val DEFAULT_COLOR_BUTTON_TEXT_1 = "#ffffff"
        private const val DEFAULT_COLOR_BUTTON_TEXT_2 = "#1a1a1a"
        private const val DEFAULT_COLOR_PANEL = "#2667ff"
        private const val DEFAULT_COLOR_PANEL_10 = "#191919"
        private const val DEFAULT_COLOR_ON_PANEL_1 = "#6e6e73"
        private const val DEFAULT_COLOR_ON_PANEL_2 = "#f8f8f8"
        private const val DEFAULT_COLOR_ON_BACKGROUND = "#191919"
        private const val DEFAULT_COLOR_PILL_TEXT = "#111827"
        /**
         * Radii are bare Ints with no unit attached here, so whatever draws them decides how they
         * are scaled.
         */
        private const val DEFAULT_BORDER_RADIUS_BUTTONS = 12
        private const val DEFAULT_BORDER_RADIUS_PANEL = 10
        private const val DEFAULT_FONT_FAMILY = "Inter"

        /**
         * Builds a new instance on each call, with isActive false and every optional setting (font
         * URL, logo, favicon, app name, privacy link, callback, login flag) left null.
         */
        fun default(): WhiteLabelConfig = WhiteLabelConfig(
            borderRadiusButtons = DEFAULT_BORDER_RADIUS_BUTTONS,
            borderRadiusPanel = DEFAULT_BORDER_RADIUS_PANEL,
            colorBackground = DEFAULT_COLOR_BACKGROUND,
            colorButtonText1 = DEFAULT_COLOR_BUTTON_TEXT_1,
            colorButtonText2 = DEFAULT_COLOR_BUTTON_TEXT_2,
            colorOnBackground = DEFAULT_COLOR_ON_BACKGROUND,
            colorOnPanel1 = DEFAULT_COLOR_ON_PANEL_1,
            colorOnPanel2 = DEFAULT_COLOR_ON_PANEL_2,
            colorPanel = DEFAULT_COLOR_PANEL,
            colorPanel10 = DEFAULT_COLOR_PANEL_10,
            colorPrimary = DEFAULT_COLOR_PRIMARY,
            colorSecondary = DEFAULT_COLOR_SECONDARY,
            colorButton1 = DEFAULT_COLOR_BUTTON_1,
            colorButton2 = DEFAULT_COLOR_BUTTON_2,
            colorPillText = DEFAULT_COLOR_PILL_TEXT,
            fontFamily = DEFAULT_FONT_FAMILY,
            fontUrl = null,
            fontWeights = emptyList(),
            isActive = false,
            logoUrl = null,
            favicon = null,
            appName = null,
            privacyPolicyUrl = null,
            callbackSeconds = null,
            skipWelcomeScreen = false,
            disableLoginWithDidit = null,
            hideProgressBar = false,
        )

        /**
         * Maps raw fields one by one, and ?: replaces only null, so any non-null raw value is kept
         * unchanged. For example, a raw object with only colorPrimary set to "#000000" gives that
         * primary color and default() values everywhere else.
         */
        fun from(raw: WhiteLabelCustomizationRaw?): WhiteLabelConfig? {
            // A missing raw object gives null rather than default(), so the caller decides whether
            // to fall back to default() or skip white-labeling.
            if (raw == null) return null
            // Some fields are renamed on the way in. logoUrl reads only logoRectangular, and
            // appName prefers appPublicName, using appName only when the public name is null.
            return WhiteLabelConfig(
                borderRadiusButtons = raw.borderRadiusButtons ?: DEFAULT_BORDER_RADIUS_BUTTONS,
                borderRadiusPanel = raw.borderRadiusPanel ?: DEFAULT_BORDER_RADIUS_PANEL,
                colorBackground = raw.colorBackground ?: DEFAULT_COLOR_BACKGROUND,
                colorButtonText1 = raw.colorButtonText1 ?: DEFAULT_COLOR_BUTTON_TEXT_1,
                colorButtonText2 = raw.colorButtonText2 ?: DEFAULT_COLOR_BUTTON_TEXT_2,
                colorOnBackground = raw.colorOnBackground ?: DEFAULT_COLOR_ON_BACKGROUND,
                colorOnPanel1 = raw.colorOnPanel1 ?: DEFAULT_COLOR_ON_PANEL_1,
                colorOnPanel2 = raw.colorOnPanel2 ?: DEFAULT_COLOR_ON_PANEL_2,
                colorPanel = raw.colorPanel ?: DEFAULT_COLOR_PANEL,
                colorPanel10 = raw.colorPanel10 ?: DEFAULT_COLOR_PANEL_10,
                colorPrimary = raw.colorPrimary ?: DEFAULT_COLOR_PRIMARY,
                colorSecondary = raw.colorSecondary ?: DEFAULT_COLOR_SECONDARY,
                colorButton1 = raw.colorButton1 ?: DEFAULT_COLOR_BUTTON_1,
                colorButton2 = raw.colorButton2 ?: DEFAULT_COLOR_BUTTON_2,
                colorPillText = raw.colorPillText ?: DEFAULT_COLOR_PILL_TEXT,
                fontFamily = raw.fontFamily ?: DEFAULT_FONT_FAMILY,
                fontUrl = raw.fontUrl,
                fontWeights = raw.fontWeights ?: emptyList(),
                isActive = raw.isActive ?: false,
                logoUrl = raw.logoRectangular,
                favicon = raw.favicon,
                appName = raw.appPublicName ?: raw.appName,
                privacyPolicyUrl = raw.privacyPolicyUrl,
                callbackSeconds = raw.callbackSeconds,
                skipWelcomeScreen = raw.skipWelcomeScreen ?: false,
                disableLoginWithDidit = raw.disableLoginWithDidit,
                hideProgressBar = raw.hideProgressBar ?: false,
            )
        }
    }
}

package me.didit.sdk

import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Configuration options for the Didit SDK.
 */
data class Configuration(
    /**
     * Preferred UI language. null when not set.
     */
    val languageLocale: SupportedLanguage? = null,

    /**
     * Custom font family name. null when not set.
     */
    val fontFamily: String? = null,

    /**
     * Enable internal SDK logging.
     */
    val loggingEnabled: Boolean = false,

    /**
     * Whether to show the default header with a close button.
     */
    val showCloseButton: Boolean = true,

    /**
     * Whether to show a confirmation dialog when closing the flow.
     */
    val showExitConfirmation: Boolean = true,

    /**
     * Whether to automatically close the SDK screen when the flow is completed.
     */
    val closeOnComplete: Boolean = false,

    /**
     * Default camera for Document Verification screen: BACK or FRONT.
     */
    val defaultDocumentCamera: CameraLens = CameraLens.BACK,

    /**
     * Default camera for Selfie/Selfie Video screen: BACK or FRONT.
     */
    val defaultLivenessCamera: CameraLens = CameraLens.FRONT,

    /**
     * Whether to show the camera switch button in Document Verification screen.
     */
    val showDocumentCameraSwitchButton: Boolean = true,

    /**
     * Whether to show the camera switch button in Selfie/Selfie Video screens.
     */
    val showLivenessCameraSwitchButton: Boolean = true,
) {
    /**
     * Shared presets built from the constructor defaults. As a data class, DEFAULT equals any
     * Configuration() and DEBUG differs only in loggingEnabled. copy() changes one option and
     * keeps the rest, e.g. DEBUG.copy(closeOnComplete = true) keeps logging on and closes the
     * screen once the flow completes.
     */
    companion object {
        /** Default configuration. */
        val DEFAULT = Configuration()

        /** Debug configuration with logging enabled. */
        val DEBUG = Configuration(loggingEnabled = true)
    }
}

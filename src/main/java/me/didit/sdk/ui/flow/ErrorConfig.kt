/*
 * Holds the title, description and retry flag for an error screen, plus preset instances for
 * common failures.
 */
package me.didit.sdk.ui.flow

/**
 * Configuration for error state display
 */
data class ErrorConfig(
    val title: String,
    val description: String,
    val isRetryable: Boolean
) {
    /**
     * The presets are shared instances, and data-class equality compares all three fields, so a
     * copy with the same text and flag equals its preset.
     */
    companion object {
        val DEFAULT = ErrorConfig(
            title = "Something went wrong",
            description = "Please try again later.",
            isRetryable = true
        )

        /**
         * Session-level failures (expired, attempts exceeded, invalid token) set isRetryable
         * false, while DEFAULT and NETWORK_ERROR allow a retry.
         */
        val SESSION_EXPIRED = ErrorConfig(
            title = "Session Expired",
            description = "Your verification session has expired. Please start a new session.",
            isRetryable = false
        )

        val NETWORK_ERROR = ErrorConfig(
            title = "Connection Error",
            description = "Please check your internet connection and try again.",
            isRetryable = true
        )

        val RETRY_BLOCKED = ErrorConfig(
            title = "Verification Attempts Exceeded",
            description = "You have reached the maximum number of verification attempts. Please try again later.",
            isRetryable = false
        )

        val INVALID_TOKEN = ErrorConfig(
            title = "Invalid Session",
            description = "The verification session is invalid. Please start a new session.",
            isRetryable = false
        )
    }
}

package me.didit.sdk.features.face.models

/**
 * Active Liveness error codes.
 */
enum class ActiveLivenessErrorCode(val code: String) {
    /** Step not in correct order */
    INVALID_STEP("invalid_step"),

    /** Invalid or missing method parameter */
    INVALID_METHOD("invalid_method"),

    /** Face liveness verification failed */
    LIVENESS_FAILED("liveness_failed"),

    /** Session has expired */
    SESSION_EXPIRED("session_expired"),

    /** Session not found */
    SESSION_NOT_FOUND("session_not_found"),

    /** Camera error */
    CAMERA_ERROR("camera_error"),

    /** Network error */
    NETWORK_ERROR("network_error"),

    /** Server error */
    SERVER_ERROR("server_error"),

    /** Unknown error */
    UNKNOWN("unknown");

    companion object {
        /**
         * Matching is exact and case-sensitive, so unknown or empty codes become UNKNOWN, which is
         * never retryable.
         */
        fun from(code: String): ActiveLivenessErrorCode =
            entries.find { it.code == code } ?: UNKNOWN
    }

    /** Whether this error is recoverable by retrying */
    val canRetry: Boolean
        get() = when (this) {
            // The when has no else branch, so a new entry fails to compile until it is classified
            // here.
            LIVENESS_FAILED,
            CAMERA_ERROR,
            NETWORK_ERROR,
            SERVER_ERROR -> true
            INVALID_STEP,
            INVALID_METHOD,
            SESSION_EXPIRED,
            SESSION_NOT_FOUND,
            UNKNOWN -> false
        }
}

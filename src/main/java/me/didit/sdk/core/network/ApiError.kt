/*
 * Models each API failure as a sealed exception whose message is either fixed or built from its
 * fields. The predicate properties then classify any instance by its subtype and its HTTP status
 * or server message.
 */
package me.didit.sdk.core.network

sealed class ApiError : Exception() {
    object InvalidUrl : ApiError() {
        override val message: String = "Invalid URL"
    }

    object InvalidResponse : ApiError() {
        override val message: String = "Invalid response from server"
    }

    data class HttpError(val statusCode: Int) : ApiError() {
        override val message: String = "HTTP error: $statusCode"
    }

    data class ServerError(
        val errorMessage: String,
        val statusCode: Int,
        val maxAgeMonths: Int? = null
    ) : ApiError() {
        override val message: String = errorMessage
    }

    data class DecodingError(override val cause: Throwable) : ApiError() {
        override val message: String = "Decoding error: ${cause.localizedMessage}"
    }

    data class NetworkError(override val cause: Throwable) : ApiError() {
        override val message: String = "Network error: ${cause.localizedMessage}"
    }

    val isRateLimited: Boolean get() = this is HttpError && statusCode == 429
    /**
     * Session expiry is recognised only as an HTTP 403, so this is true exactly when isForbidden
     * is.
     */
    val isSessionExpired: Boolean get() = isForbidden
    val isForbidden: Boolean get() = this is HttpError && statusCode == 403
    /**
     * Covers the whole 5xx range, so 503 counts but 499 does not.
     */
    val isServerSideError: Boolean get() = this is HttpError && statusCode in 500..599
    /**
     * The match ignores case, so a ServerError whose text is "INVALID PHONE number" counts here.
     */
    val isPhoneValidationError: Boolean get() = this is ServerError && errorMessage.contains("Invalid phone", ignoreCase = true)
    val isEmailValidationError: Boolean get() = this is ServerError && errorMessage.contains("Invalid email", ignoreCase = true)

    companion object {
        // Always yields an HttpError with the code, so 429 produces an error whose isRateLimited
        // is true.
        fun fromHttpStatus(code: Int, body: String? = null): ApiError = HttpError(code)
    }
}

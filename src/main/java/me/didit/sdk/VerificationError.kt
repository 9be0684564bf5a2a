/*
 * Defines the failure kinds of the verification flow as one closed Exception hierarchy; fixed
 * cases are singletons with set messages, while the data classes carry details.
 */
package me.didit.sdk

/**
 * Errors that can occur during the verification flow.
 */
public sealed class VerificationError : Exception() {
    public object NotInitialized : VerificationError() {
        override val message: String = "SDK not initialized. Call DiditSdk.initialize() first."
    }

    public object SessionExpired : VerificationError() {
        override val message: String = "Session has expired"
    }

    public object RetryBlocked : VerificationError() {
        override val message: String = "Maximum verification attempts reached"
    }

    public object CameraAccessDenied : VerificationError() {
        override val message: String = "Camera access denied"
    }

    public data class ApiError(val statusCode: Int, val errorMessage: String) : VerificationError() {
        /**
         * Built once at construction, so status 404 with errorMessage Not found gives API error
         * (404): Not found.
         */
        override val message: String = "API error ($statusCode): $errorMessage"
    }

    public object NetworkError : VerificationError() {
        override val message: String = "Network error"
    }

    /**
     * The caller's text becomes the message unchanged.
     */
    public data class Unknown(override val message: String) : VerificationError()
}

package me.didit.sdk

/**
 * Result of a verification session.
 */
public sealed class VerificationResult {
    /** User completed the verification flow. */
    public data class Completed(val session: SessionData) : VerificationResult()

    /** User cancelled the verification flow. */
    public data class Cancelled(val session: SessionData?) : VerificationResult()

    /** An error occurred. */
    public data class Failed(val error: VerificationError, val session: SessionData?) : VerificationResult()
}

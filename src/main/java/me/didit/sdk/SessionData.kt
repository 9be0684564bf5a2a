package me.didit.sdk

/**
 * Session data attached to a verification result.
 */
public data class SessionData(
    val sessionId: String,
    val status: VerificationStatus,
)

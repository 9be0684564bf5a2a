package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionStepRaw
import kotlin.math.max

/**
 * Response from session creation API.
 *
 * Contains session token, session metadata, and optional progress info
 * for resumable sessions.
 */
data class SessionCreationResponse(
    /**
     * Unique session identifier.
     */
    @SerializedName("session_id")
    val sessionId: String,

    /**
     * Token of this session.
     */
    @SerializedName("session_token")
    val sessionToken: String,

    /**
     * URL to the verification page.
     */
    val url: String,

    /**
     * Current session status.
     */
    val status: String,

    /**
     * Workflow ID for this session.
     */
    @SerializedName("workflow_id")
    val workflowId: String,

    /**
     * Workflow label for display.
     */
    @SerializedName("workflow_label")
    val workflowLabel: String,

    /**
     * Whether email is required by the workflow.
     */
    @SerializedName("requires_email")
    val requiresEmail: Boolean,

    /**
     * Whether this is an existing (resumed) session.
     */
    @SerializedName("is_existing_session")
    val isExistingSession: Boolean,

    /**
     * Whether user can retry the verification.
     */
    @SerializedName("can_retry")
    val canRetry: Boolean? = null,

    /**
     * Number of retry attempts already used.
     */
    @SerializedName("retry_attempts_used")
    val retryAttemptsUsed: Int? = null,

    /**
     * Maximum number of retry attempts allowed.
     */
    @SerializedName("max_retry_attempts")
    val maxRetryAttempts: Int? = null,

    /**
     * Number of days in the retry window.
     */
    @SerializedName("retry_window_days")
    val retryWindowDays: Int? = null,

    /**
     * When the retry limit resets.
     */
    @SerializedName("retry_resets_at")
    val retryResetsAt: String? = null,

    /**
     * Session step data for resuming (optional).
     */
    @SerializedName("session_step")
    val sessionStep: SessionStepRaw? = null
) {
    /**
     * Whether the user has retry attempts remaining
     */
    val hasRetryAttempts: Boolean
        get() = canRetry == true && (maxRetryAttempts ?: 0) > (retryAttemptsUsed ?: 0)

    /**
     * Remaining retry attempts
     */
    val remainingRetryAttempts: Int
        get() = max(0, (maxRetryAttempts ?: 0) - (retryAttemptsUsed ?: 0))
}

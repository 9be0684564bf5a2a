package me.didit.sdk.models

import androidx.compose.ui.graphics.Color
import com.google.gson.annotations.SerializedName
import me.didit.sdk.ui.theme.DiditColors

/**
 * Session status values returned by the Didit API.
 */
enum class SessionStatus(
    val jsonValue: String,
    val displayText: String
) {
    @SerializedName("Not Started")
    NOT_STARTED("Not Started", "Not Started"),

    @SerializedName("In Progress")
    IN_PROGRESS("In Progress", "In Progress"),

    @SerializedName("Approved")
    APPROVED("Approved", "Approved"),

    @SerializedName("Declined")
    DECLINED("Declined", "Declined"),

    /**
     * displayText differs from jsonValue here, so don't use one in place of the other.
     */
    @SerializedName("In Review")
    IN_REVIEW("In Review", "Pending Review"),

    @SerializedName("Pre-Review")
    PRE_REVIEW("Pre-Review", "Pre-Review"),

    @SerializedName("Expired")
    EXPIRED("Expired", "Expired"),

    @SerializedName("Abandoned")
    ABANDONED("Abandoned", "Abandoned"),

    @SerializedName("Kyc Expired")
    KYC_EXPIRED("Kyc Expired", "Expired"),

    @SerializedName("Resubmitted")
    RESUBMITTED("Resubmitted", "Resubmitted"),

    @SerializedName("Awaiting User")
    AWAITING_USER("Awaiting User", "Awaiting User");

    /**
     * Whether the session is in a final state and cannot be continued.
     */
    val isFinal: Boolean
        get() = this in FINAL_STATES

    /**
     * Whether the session can be continued/resumed from this state.
     */
    val canContinue: Boolean
        get() = this in CONTINUABLE_STATES

    /**
     * Whether the session has expired.
     */
    val isExpired: Boolean
        get() = this in EXPIRED_STATES

    /**
     * Title for result screens based on status.
     */
    val resultTitle: String
        get() = when (this) {
            // The else branch also covers continuable states such as NOT_STARTED, which then get
            // the "under review" title.
            APPROVED -> "You've been verified!"
            DECLINED -> "Your submission has been declined"
            // This set of three must match EXPIRED_STATES, and the branches below must too.
            EXPIRED, KYC_EXPIRED, ABANDONED -> "Session expired"
            else -> "Your submission is under review"
        }

    /**
     * Description for result screens based on status.
     */
    val resultDescription: String
        get() = when (this) {
            APPROVED -> "That's all, no further action needed"
            DECLINED -> "We couldn't verify your information this time. Please return to the application to start the process again."
            EXPIRED, KYC_EXPIRED, ABANDONED -> "Your verification has expired since it was started more than 7 days ago. Need help? Contact your application's support team."
            else -> "Your verification must be reviewed. You will receive a notification with the result."
        }

    /**
     * Color for result screens based on status.
     */
    val resultColor: Color
        get() = when (this) {
            APPROVED -> DiditColors.success
            DECLINED, EXPIRED, KYC_EXPIRED, ABANDONED -> DiditColors.error
            IN_REVIEW, PRE_REVIEW -> DiditColors.warning
            else -> DiditColors.secondary
        }

    /**
     * IN_REVIEW is in neither FINAL_STATES nor CONTINUABLE_STATES, so both isFinal and canContinue
     * are false for it. EXPIRED_STATES is a subset of FINAL_STATES.
     */
    companion object {
        /**
         * States where the session is complete and cannot be continued.
         */
        private val FINAL_STATES = setOf(APPROVED, DECLINED, EXPIRED, ABANDONED, KYC_EXPIRED)

        /**
         * States where the session can still be continued/resumed.
         */
        private val CONTINUABLE_STATES = setOf(NOT_STARTED, IN_PROGRESS, PRE_REVIEW, RESUBMITTED, AWAITING_USER)

        /**
         * States indicating the session has expired.
         */
        private val EXPIRED_STATES = setOf(EXPIRED, KYC_EXPIRED, ABANDONED)

        /**
         * Convert from API string value to enum.
         *
         * Inverse of [jsonValue]. "KYC Expired" is also accepted as [KYC_EXPIRED].
         */
        fun fromJsonValue(value: String): SessionStatus? {
            // Matching is exact and case-sensitive. The spelling "KYC Expired" is mapped here
            // only; Gson's annotation on [KYC_EXPIRED] accepts just "Kyc Expired". Any other
            // unknown string gives null.
            return entries.find { it.jsonValue == value }
                ?: if (value == "KYC Expired") KYC_EXPIRED else null
        }

        /**
         * Convert from API string value to enum with default.
         */
        fun fromJsonValue(value: String, default: SessionStatus): SessionStatus {
            // Used when the string is unrecognised, e.g. a status the API adds later.
            return fromJsonValue(value) ?: default
        }
    }
}

package me.didit.sdk.core.state

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Feature Tracking State
 *
 * Tracks instance counts for session steps to determine if transition screens should be shown.
 * When a user repeats a step (e.g., document_first, document_second, document_third),
 * a transition screen appears before the next instance to provide clear separation.
 */
object FeatureTrackingState {

    /**
     * Features that require transition screens when repeated
     */
    private val featuresWithTransitionScreen = setOf(
        "document",
        "proofOfAddress"
    )

    // Instance tracking: feature -> count of completed instances
    private val completedCounts = mutableMapOf<String, Int>()

    // Track started instances: feature -> count of started instances
    private val startedCounts = mutableMapOf<String, Int>()

    // Track which transition screens have been acknowledged: "feature_instance" -> true
    // Key format: "document_2" means user has acknowledged transition before document_second
    private val transitionAcknowledged = mutableMapOf<String, Boolean>()

    /**
     * Get the frontend feature type for a session step
     * Maps SessionCurrentStep to feature identifiers
     */
    fun getFeatureType(step: SessionCurrentStep): String {
        // Counts are kept per feature, not per step. Both OCR and OCR_BACK add to "document", so
        // each of them that reports completion raises the same counter. This when has no else
        // branch, so a new SessionCurrentStep value will not compile until it is mapped here.
        return when (step) {
            // Document steps
            SessionCurrentStep.OCR,
            SessionCurrentStep.OCR_BACK -> "document"

            // Face steps
            SessionCurrentStep.LIVENESS,
            SessionCurrentStep.FACE,
            SessionCurrentStep.FACE_MATCH,
            SessionCurrentStep.AGE_ESTIMATION -> "face"

            // Phone steps
            SessionCurrentStep.PHONE,
            SessionCurrentStep.PHONE_VERIFICATION -> "phone"

            // Email steps
            SessionCurrentStep.EMAIL,
            SessionCurrentStep.EMAIL_VERIFICATION -> "email"

            // Address steps
            SessionCurrentStep.PROOF_OF_ADDRESS -> "proofOfAddress"

            // Other features
            SessionCurrentStep.DOCUMENT_AI -> "documentAi"
            SessionCurrentStep.QUESTIONNAIRE -> "questionnaire"
            SessionCurrentStep.NFC -> "nfc"

            // KYB steps
            SessionCurrentStep.KYB_REGISTRY,
            SessionCurrentStep.KYB_COMPANY_AML -> "kybRegistry"
            SessionCurrentStep.KYB_DOCUMENTS -> "kybDocuments"
            SessionCurrentStep.KYB_KEY_PEOPLE -> "kybKeyPeople"

            // AML / Database Validation / IP Analysis / Finished
            SessionCurrentStep.AML,
            SessionCurrentStep.DATABASE_VALIDATION,
            SessionCurrentStep.IP_ANALYSIS,
            SessionCurrentStep.FINISHED,
            SessionCurrentStep.UNKNOWN -> "unknown"
        }
    }

    /**
     * Record that a step has completed
     */
    fun incrementCompleted(step: SessionCurrentStep) {
        val feature = getFeatureType(step)
        // A missing entry counts as zero, so the first completion stores 1.
        val currentCount = completedCounts[feature] ?: 0
        completedCounts[feature] = currentCount + 1
        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[FeatureTracking] Completed $feature: count=${completedCounts[feature]}")
        }
    }

    /**
     * Record that a step has started
     */
    fun incrementStarted(step: SessionCurrentStep) {
        val feature = getFeatureType(step)
        val currentCount = startedCounts[feature] ?: 0
        startedCounts[feature] = currentCount + 1
        if (SdkLogger.isEnabled()) {
            Log.d("DiditSDK", "[FeatureTracking] Started $feature: count=${startedCounts[feature]}")
        }
    }

    /**
     * Get the instance number for the NEXT attempt of a feature.
     * The first attempt will be instance 1, second attempt instance 2, etc.
     */
    fun getUpcomingInstanceNumber(step: SessionCurrentStep): Int {
        val feature = getFeatureType(step)
        // With no completions the result is 1; after two document completions it is 3.
        return (completedCounts[feature] ?: 0) + 1
    }

    /**
     * Check if a step should show a transition screen before it starts.
     *
     * A transition screen is shown when:
     * 1. The feature is in featuresWithTransitionScreen (document, proofOfAddress)
     * 2. This is the 2nd+ attempt (completedCount >= 1)
     * 3. User hasn't acknowledged the transition yet
     */
    fun shouldShowTransitionScreen(step: SessionCurrentStep): Boolean {
        val feature = getFeatureType(step)

        // Check if this feature requires transition screens when repeated
        val requiresTransition = featuresWithTransitionScreen.contains(feature)
        // Features outside featuresWithTransitionScreen never show a transition, whatever their
        // counts.
        if (!requiresTransition) return false

        val completedCount = completedCounts[feature] ?: 0
        val upcomingInstance = completedCount + 1

        // The key uses the instance about to start, not the completed count. After one completed
        // document the key is "document_2", and acknowledging it hides the screen only until
        // another completion moves the key to "document_3".
        val transitionKey = "${feature}_$upcomingInstance"
        val alreadyAcknowledged = transitionAcknowledged[transitionKey] ?: false

        // The first instance never gets a transition screen, because its completed count is still
        // 0.
        val shouldShow = completedCount >= 1 && !alreadyAcknowledged

        if (shouldShow && SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[FeatureTracking] Should show transition for $feature: completed=$completedCount, upcoming=$upcomingInstance")
        }

        return shouldShow
    }

    /**
     * Mark a transition screen as acknowledged
     */
    fun acknowledgeTransition(step: SessionCurrentStep) {
        val feature = getFeatureType(step)
        // The key comes from the current completed count, so acknowledging must happen before
        // incrementCompleted for that instance. Calling it afterwards would mark the following
        // instance instead.
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val transitionKey = "${feature}_$upcomingInstance"
        transitionAcknowledged[transitionKey] = true
        if (SdkLogger.isEnabled()) {
            Log.d("DiditSDK", "[FeatureTracking] Acknowledged transition for $transitionKey")
        }
    }

    /**
     * Check if a transition screen has been acknowledged
     */
    fun isTransitionAcknowledged(step: SessionCurrentStep): Boolean {
        val feature = getFeatureType(step)
        val upcomingInstance = getUpcomingInstanceNumber(step)
        val transitionKey = "${feature}_$upcomingInstance"
        return transitionAcknowledged[transitionKey] ?: false
    }

    /**
     * Get the number of completed attempts for a feature
     */
    fun getCompletedCount(step: SessionCurrentStep): Int {
        val feature = getFeatureType(step)
        return completedCounts[feature] ?: 0
    }

    /**
     * Reset all tracking state
     */
    fun reset() {
        // All three maps are cleared together. Stale acknowledgement keys would otherwise suppress
        // screens for instances of a later run.
        completedCounts.clear()
        startedCounts.clear()
        transitionAcknowledged.clear()
        if (SdkLogger.isEnabled()) {
            Log.d("DiditSDK", "[FeatureTracking] Reset all tracking state")
        }
    }
}

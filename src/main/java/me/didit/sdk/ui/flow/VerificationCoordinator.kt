package me.didit.sdk.ui.flow

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.SessionStatusMonitor
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Coordinates the entire verification flow.
 * Manages flow state and decides which screen to show next.
 * Monitors backend processing status.
 */
internal class VerificationCoordinator : ViewModel() {

    // Flow state
    private val _flowState = MutableStateFlow<FlowState>(FlowState.Start)
    val flowState: StateFlow<FlowState> = _flowState.asStateFlow()

    // Current API step (for backend tracking)
    private val _currentApiStep = MutableStateFlow(SessionCurrentStep.OCR)
    val currentApiStep: StateFlow<SessionCurrentStep> = _currentApiStep.asStateFlow()

    // Features from session
    private val _features = MutableStateFlow<List<FeatureType>>(emptyList())
    val features: StateFlow<List<FeatureType>> = _features.asStateFlow()

    // Current feature index for progress
    private val _currentFeatureIndex = MutableStateFlow(0)
    val currentFeatureIndex: StateFlow<Int> = _currentFeatureIndex.asStateFlow()

    // Session status
    private val _sessionStatus = MutableStateFlow(SessionStatus.IN_PROGRESS)
    val sessionStatus: StateFlow<SessionStatus> = _sessionStatus.asStateFlow()

    // Error config
    private val _errorConfig = MutableStateFlow<ErrorConfig?>(null)
    val errorConfig: StateFlow<ErrorConfig?> = _errorConfig.asStateFlow()

    // Result
    private val _isComplete = MutableStateFlow(false)
    val isComplete: StateFlow<Boolean> = _isComplete.asStateFlow()

    /**
     * This stays null until cancel or one of the finish methods runs.
     */
    private val _result = MutableStateFlow<VerificationResult?>(null)
    val result: StateFlow<VerificationResult?> = _result.asStateFlow()

    /**
     * Whether the start screen has already been shown.
     */
    private val _startScreenShown = MutableStateFlow(false)
    val startScreenShown: StateFlow<Boolean> = _startScreenShown.asStateFlow()

    /**
     * This is set when a start or resubmit screen is shown at launch and consumed by
     * proceedFromStart.
     */
    private var pendingApiStep: SessionCurrentStep? = null

    // Step counter giving each Step state a unique id
    private var stepCounter = 0

    // Backend processing detection
    internal val _isBackendProcessing = MutableStateFlow(false)
    val isBackendProcessing: StateFlow<Boolean> = _isBackendProcessing.asStateFlow()

    // The specific step the backend is processing
    private var backendProcessingStep: String? = null

    // The flow state that was active when backend processing started
    internal var backendProcessingFlowState: FlowState? = null

    // Monitors backend processing status
    private val sessionStatusMonitor = SessionStatusMonitor()

    // Progress calculation
    val progressPercentage: Float
        get() {
            val features = _features.value
            // An empty list returns 0 here, so the division below never runs with a size of zero.
            if (features.isEmpty()) return 0f
            val featureIndex = _currentFeatureIndex.value
            val step = 1f / features.size
            // The bar points at the middle of the current feature's segment. With 4 features and
            // index 1, step is 0.25, so this gives 0.25 * 1 + 0.125 = 0.375.
            return step * featureIndex + step / 2
        }

    init {
        // Initialize from session state
        initializeFromSessionState()

        // Observe flow state changes
        viewModelScope.launch {
            // StateFlow hands the collector the current value first, so the state set during
            // initialisation is seen too. Collection ends when viewModelScope is cancelled on
            // clear.
            _flowState.collect(VerificationCoordinatorResetBackendProcessingOnStateChange(this@VerificationCoordinator))
        }
    }

    /**
     * Initializes the coordinator from session state.
     * Determines initial flow state based on session status.
     */
    private fun initializeFromSessionState() {
        val sessionState = DiditSdk.sessionStepData

        // Without session data the monitor is not started and the feature list stays empty, so
        // progress reads 0.
        if (sessionState == null) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[Coordinator] No session data available")
            }
            _flowState.value = FlowState.Start
            return
        }

        if (SdkLogger.isEnabled) {
            val step = sessionState.currentStep
            val status = sessionState.status
            Log.i("DiditSDK", "[Coordinator] Initializing from session: step=$step, status=$status")
        }

        // Start backend monitor now that the ViewModel is alive
        startBackendMonitor()

        // Parse features
        _features.value = FeatureType.parseFeatures(sessionState.features)
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[Coordinator] Parsed features: ${_features.value.map { it.label }}")
        }

        // Set current step
        _currentApiStep.value = sessionState.currentStep

        // Update feature index based on current step
        updateFeatureIndex(sessionState.currentStep)

        // Apply white label
        ThemeManager.applyWhiteLabel(sessionState.whiteLabel)

        // Determine initial state based on session status
        when {
            // Session is expired
            sessionState.status.isExpired -> {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[Coordinator] Session is expired")
                }
                // Expiry is checked first, so an expired session shows the error whatever its
                // step.
                _errorConfig.value = ErrorConfig.SESSION_EXPIRED
                _flowState.value = FlowState.Error
            }

            // KYB - waiting for key people to be added
            sessionState.currentStep == SessionCurrentStep.FINISHED &&
                (sessionState.status == SessionStatus.AWAITING_USER ||
                    !sessionState.keyPeoplePending.isNullOrEmpty()) -> {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[Coordinator] Session is awaiting users, routing to KYB")
                }
                // Key People is reached from FINISHED when the status is AWAITING_USER or key
                // people are still pending. The start screen is marked shown so it is skipped.
                _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
                _startScreenShown.value = true
            }

            // Session in progress
            !sessionState.status.isFinal &&
            sessionState.currentStep != SessionCurrentStep.FINISHED &&
            !sessionState.currentStep.isBackendOnly -> {
                // KYB Resubmission - show resubmit info screen (from reasons)
                if (sessionState.status == SessionStatus.RESUBMITTED &&
                    !sessionState.resubmitReasons.isNullOrEmpty()
                ) {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[Coordinator] Session is resubmitted, showing resubmit info")
                    }
                    // Show resubmit info screen before start screen
                    pendingApiStep = sessionState.currentStep
                    // The session step is saved so that resubmit info, then the start screen, then
                    // proceedFromStart resumes where the session stands.
                    _flowState.value = FlowState.ResubmitInfo
                } else {
                    // When skipWelcomeScreen is enabled, go directly to the current step
                    if (ThemeManager.skipWelcomeScreen) {
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[Coordinator] Skipping start screen, going to ${sessionState.currentStep}")
                        }
                        _flowState.value = FlowState.Step(sessionState.currentStep, stepCounter++)
                        _startScreenShown.value = true
                    } else {
                        // Normal flow - show start screen with feature list
                        _flowState.value = FlowState.Start
                        pendingApiStep = sessionState.currentStep
                    }
                }
            }

            // Session is in final state (Approved, Declined, etc.)
            else -> {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[Coordinator] Session is in final state: ${sessionState.status}")
                }
                _sessionStatus.value = sessionState.status
                // Besides final statuses, this also catches a non-final status whose step is
                // FINISHED or backend-only.
                _flowState.value = FlowState.Done
            }
        }
    }

    /**
     * Sets the session status and navigates to the Done state.
     */
    fun completeVerification(status: SessionStatus = SessionStatus.APPROVED) {
        _sessionStatus.value = status
        _flowState.value = FlowState.Done
    }

    // ==================== Backend Processing Detection ====================

    /**
     * Handles changes in backend processing state.
     * When processing starts, records the current step and flow state and flags processing.
     * When it stops, clears the processing state.
     */
    private fun handleBackendProcessing(isProcessing: Boolean, step: String?) {
        if (isProcessing) {
            // Only the first report of processing records anything. Later reports leave the saved
            // step and the flow state from before processing unchanged.
            if (!_isBackendProcessing.value) {
                // Processing just started — save current step
                backendProcessingStep = step
                // Save the flow state we're coming from
                backendProcessingFlowState = _flowState.value
                _isBackendProcessing.value = true
            }
        } else {
            // Processing just stopped — only reset if a specific step was being processed
            if (_isBackendProcessing.value && backendProcessingStep != null) {
                resetBackendProcessing()
            }
        }
    }

    /**
     * Begins backend processing mode after a manual transition proceed.
     */
    fun beginBackendTransition() {
        // This does nothing while processing is already flagged, so a step and flow state recorded
        // by the monitor are not overwritten.
        if (_isBackendProcessing.value) return
        backendProcessingStep = null  // null = not tied to a specific step
        backendProcessingFlowState = _flowState.value
        _isBackendProcessing.value = true
    }

    /**
     * Starts monitoring the backend processing status.
     */
    private fun startBackendMonitor() {
        // The monitor runs only when session data existed at initialisation.
        sessionStatusMonitor.start { isProcessing, step ->
            handleBackendProcessing(isProcessing, step)
        }
    }

    /**
     * Stops the backend status monitoring loop.
     * Called automatically from onCleared().
     */
    private fun stopBackendMonitor() {
        sessionStatusMonitor.stop()
        // Always reset backend processing state on stop
        resetBackendProcessing()
    }

    /**
     * Fully clears backend processing state.
     */
    fun resetBackendProcessing() {
        backendProcessingStep = null
        backendProcessingFlowState = null
        _isBackendProcessing.value = false
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[Coordinator] ViewModel cleared")
        }
        // The monitor is stopped and the processing flags cleared when the ViewModel goes away.
        stopBackendMonitor()
        // The feature tracking counts are held outside this ViewModel and are reset here, so the
        // next coordinator starts with no completed instances.
        FeatureTrackingState.reset()
    }

    /**
     * Updates feature index based on current API step.
     */
    private fun updateFeatureIndex(step: SessionCurrentStep) {
        val feature = mapApiStepToFeature(step)
        // indexOf gives -1 when the session's feature list lacks the mapped feature, so the index
        // is left as it was.
        val index = feature?.let { _features.value.indexOf(it) } ?: -1
        if (feature != null && index >= 0) {
            _currentFeatureIndex.value = index
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[Coordinator] Feature index updated to $index (${feature.label})")
            }
        } else if (step == SessionCurrentStep.FINISHED) {
            // Only mark complete when step is FINISHED — otherwise feature index stays
            // unchanged (backend-only step like IP_ANALYSIS, AML, etc.)
            _currentFeatureIndex.value = _features.value.size
        }
    }

    /**
     * Maps API step to feature type.
     */
    private fun mapApiStepToFeature(step: SessionCurrentStep): FeatureType? {
        // This when has no else branch, so it must list every SessionCurrentStep value. A new
        // value will not compile until it is mapped here.
        return when (step) {
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> FeatureType.ID_VERIFICATION
            SessionCurrentStep.NFC -> FeatureType.NFC
            SessionCurrentStep.FACE, SessionCurrentStep.FACE_MATCH,
            SessionCurrentStep.LIVENESS, SessionCurrentStep.AGE_ESTIMATION -> FeatureType.LIVENESS
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> FeatureType.EMAIL_VERIFICATION
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> FeatureType.PHONE_VERIFICATION
            SessionCurrentStep.QUESTIONNAIRE -> FeatureType.QUESTIONNAIRE
            SessionCurrentStep.PROOF_OF_ADDRESS -> FeatureType.PROOF_OF_ADDRESS
            SessionCurrentStep.DOCUMENT_AI -> FeatureType.DOCUMENT_AI
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML -> FeatureType.KYB_REGISTRY
            SessionCurrentStep.KYB_DOCUMENTS -> FeatureType.KYB_DOCUMENTS
            SessionCurrentStep.KYB_KEY_PEOPLE -> FeatureType.KYB_KEY_PEOPLE
            // Backend-only steps have no matching feature
            SessionCurrentStep.DATABASE_VALIDATION, SessionCurrentStep.AML,
            SessionCurrentStep.IP_ANALYSIS, SessionCurrentStep.FINISHED,
            SessionCurrentStep.UNKNOWN -> null
        }
    }

    // ==================== Flow Control ====================

    /**
     * Proceeds from start screen to verification flow.
     */
    fun proceedFromStart() {
        _startScreenShown.value = true
        // pendingApiStep is set when the start or resubmit screen is shown at launch. After a
        // retry it is null, so the flow resumes from the current API step.
        val step = pendingApiStep ?: _currentApiStep.value
        // The step is cleared once used, so a later return to the start screen does not reuse it.
        pendingApiStep = null
        _currentApiStep.value = step

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Proceeding from start to step: $step")
        }

        navigateToStepWithTransitionCheck(step)
    }

    /**
     * Acknowledges a transition screen and proceeds to the actual step.
     */
    fun proceedFromTransition(step: SessionCurrentStep) {
        // The acknowledgement is recorded before the step is shown, so this transition is not
        // offered again for the same instance.
        FeatureTrackingState.acknowledgeTransition(step)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Proceeding from transition to step: $step")
        }

        // Each Step gets a new counter value, so showing the same step again still produces a
        // distinct state.
        _flowState.value = FlowState.Step(step, stepCounter++)
    }

    /**
     * Navigates to a step, showing a transition screen if this feature type
     * has already been completed before (2nd+ instance).
     */
    private fun navigateToStepWithTransitionCheck(step: SessionCurrentStep) {
        if (FeatureTrackingState.shouldShowTransitionScreen(step)) {
            val transitionNumber = FeatureTrackingState.getUpcomingInstanceNumber(step)

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[Coordinator] Showing transition screen for $step (instance $transitionNumber)")
            }

            _flowState.value = FlowState.Transition(step, transitionNumber)
        } else {
            _flowState.value = FlowState.Step(step, stepCounter++)
        }
    }

    /**
     * Handles step complete event.
     */
    fun handleStepComplete(nextStep: SessionCurrentStep) {
        val previousStep = _currentApiStep.value

        // Track step completion for duplicate feature transition screens.
        // Must happen BEFORE updating _currentApiStep so the counter reflects
        // the step that just finished.
        FeatureTrackingState.incrementCompleted(previousStep)

        // Send STEP_CHANGED event
        if (nextStep != previousStep) {
            // An empty id is sent when no session data is present.
            val sessionId = DiditSdk.sessionStepData?.sessionId ?: ""
            EventService.sendEvent(
                SessionEventType.STEP_CHANGED,
                SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.START_KYC,
                mapOf(
                    "step" to nextStep.value,
                    "previousStep" to previousStep.value,
                    "sessionId" to sessionId
                )
            )
        }

        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Step complete, next step: $nextStep")
        }

        // KYB - when a step completes and the session is awaiting users,
        // route to the Key People screen.
        val sessionState = DiditSdk.sessionStepData
        // This check runs before the FINISHED check, so AWAITING_USER routes to Key People
        // whatever nextStep is, including a regular next step.
        if (sessionState?.status == SessionStatus.AWAITING_USER) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[Coordinator] Awaiting users after step completion, routing to KYB")
            }
            _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            return
        }

        // Check if more steps or finish
        if (nextStep == SessionCurrentStep.FINISHED || nextStep.isBackendOnly) {
            if (sessionState != null) {
                // Without session data the status is left unchanged.
                _sessionStatus.value = sessionState.status
            }
            _flowState.value = FlowState.Done
        } else {
            navigateToStepWithTransitionCheck(nextStep)
        }
    }

    /**
     * Handles step submission response.
     */
    fun handleStepResponse(response: NextStepResponse) {
        // Track step completion for duplicate feature transition screens, as handleStepComplete does
        FeatureTrackingState.incrementCompleted(_currentApiStep.value)

        // Update session data
        DiditSdk.sessionStepData?.let { currentSession ->
            val updatedSession = response.applyTo(currentSession)
            // The session is updated before the status is read below, so the Done status prefers
            // the status in the updated session.
            DiditSdk.updateSessionStepData(updatedSession)
        }

        val nextStep = response.nextStepEnum
        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)

        val status = response.status?.let { SessionStatus.fromJsonValue(it) }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Step response, next step: $nextStep, status: $status")
        }

        // KYB - check if awaiting users
        if (nextStep == SessionCurrentStep.FINISHED && status == SessionStatus.AWAITING_USER) {
            _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            return
        }

        // Check if more steps or finish
        if (nextStep == SessionCurrentStep.FINISHED || nextStep.isBackendOnly) {
            val sessionState = DiditSdk.sessionStepData
            // The status falls back from the session data, to the response status, to the current
            // value when neither is present.
            _sessionStatus.value = sessionState?.status ?: status ?: _sessionStatus.value
            _flowState.value = FlowState.Done
        } else {
            navigateToStepWithTransitionCheck(nextStep)
        }
    }

    /**
     * Handles KYB step changed.
     */
    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        // Only the step and progress change here. The flow state is left as it is.
        _currentApiStep.value = kybStep
        updateFeatureIndex(kybStep)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] KYB step changed to: ${kybStep.value}")
        }
    }

    /**
     * Shows error screen.
     */
    fun showError(config: ErrorConfig) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[Coordinator] Showing error: ${config.title}")
        }
        _errorConfig.value = config
        _flowState.value = FlowState.Error
    }

    /**
     * Updates session status.
     */
    fun updateSessionStatus(status: SessionStatus) {
        _sessionStatus.value = status
    }

    /**
     * Clears error and shows start screen to retry.
     */
    fun retry() {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Retrying from error")
        }
        _errorConfig.value = null
        // The start screen is shown again with pendingApiStep unchanged. After launch it is null,
        // so proceedFromStart resumes from the current API step.
        _flowState.value = FlowState.Start
    }

    /**
     * Dismisses resubmit info screen and proceeds to start screen.
     */
    fun proceedFromResubmitInfo() {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Proceeding from resubmit info to start")
        }
        // This keeps the step saved at launch. Otherwise it falls back to the current step, so
        // proceedFromStart always has one.
        pendingApiStep = pendingApiStep ?: _currentApiStep.value
        _flowState.value = FlowState.Start
    }

    /**
     * Cancels the entire verification flow.
     */
    fun cancel() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Verification cancelled")
        }
        _result.value = VerificationResult.Cancelled(sessionData)
        // The result is set before the completion flag, so an observer reacting to isComplete can
        // already read it.
        _isComplete.value = true
    }

    /**
     * Finishes with error.
     */
    fun finishWithError(error: VerificationError) {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[Coordinator] Finishing with error: ${error.message}")
        }
        _result.value = VerificationResult.Failed(error, sessionData)
        _isComplete.value = true
    }

    /**
     * Finishes with success.
     */
    fun finishWithSuccess() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[Coordinator] Finishing with success: ${sessionData.status}")
        }
        _result.value = VerificationResult.Completed(sessionData)
        _isComplete.value = true
    }

    /**
     * Builds session data for result.
     */
    private fun buildSessionData(): SessionData {
        // Every status other than approved or declined becomes PENDING, including IN_PROGRESS when
        // the flow is cancelled midway.
        val status = when (_sessionStatus.value) {
            SessionStatus.APPROVED -> VerificationStatus.APPROVED
            SessionStatus.DECLINED -> VerificationStatus.DECLINED
            else -> VerificationStatus.PENDING
        }
        
        // An empty session id is used when no session data is present.
        return SessionData(
            DiditSdk.sessionStepData?.sessionId ?: "",
            status
        )
    }

    /**
     * Checks if a feature is the current step.
     */
    fun isCurrentFeature(feature: FeatureType): Boolean {
        val index = _currentFeatureIndex.value
        // The bound check is needed because FINISHED sets the index to the list size.
        return index < _features.value.size && _features.value[index] == feature
    }

    /**
     * Checks if a feature is completed.
     */
    fun isFeatureCompleted(feature: FeatureType): Boolean {
        val index = _features.value.indexOf(feature)
        // A feature counts as completed only if it comes before the current index. It is false for
        // features not in the list.
        return index >= 0 && index < _currentFeatureIndex.value
    }
}

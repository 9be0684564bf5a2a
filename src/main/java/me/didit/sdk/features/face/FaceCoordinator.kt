/*
 * Runs the face liveness step as a ViewModel whose StateFlows (current screen, active-liveness
 * progress, WebView readiness, error toast) drive the UI. The screen starts at INTRO, moves to
 * CAPTURE through proceedFromIntro and returns through goBack or any error. Active liveness runs
 * in a WebView; when it finishes, the coordinator refetches the session step from the API, stores
 * it in DiditSdk and hands the next step to the completion callback. Callbacks must be set before
 * completion or error events arrive, because an unset callback is skipped silently. Captured
 * bitmap and video paths are held here for the upload flow.
 */
package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.ActiveLivenessErrorCode
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinates the face liveness step: Intro → Capture → Upload.
 * For active liveness, delegates to a WebView.
 */
internal class FaceCoordinator : ViewModel() {

    /**
     * Screen shown by the UI; only INTRO and CAPTURE are set by this class.
     */
    private val _currentScreen = MutableStateFlow(FaceScreen.INTRO)
    val currentScreen: StateFlow<FaceScreen> = _currentScreen.asStateFlow()

    /**
     * True from startActiveLiveness until the completion, cancel or error handler clears it.
     */
    private val _isActiveLivenessInProgress = MutableStateFlow(false)
    val isActiveLivenessInProgress: StateFlow<Boolean> = _isActiveLivenessInProgress.asStateFlow()

    /**
     * Null means no toast; the UI should call clearErrorToast after showing a message so the same
     * text is not shown again.
     */
    private val _errorToastMessage = MutableStateFlow<String?>(null)
    val errorToastMessage: StateFlow<String?> = _errorToastMessage.asStateFlow()

    /**
     * Set only by start; until then, and when session data gives no method, the step uses PASSIVE.
     */
    var livenessMethod: LivenessMethod = LivenessMethod.PASSIVE
        private set

    /**
     * Created on first access, once per coordinator; that access throws IllegalStateException if
     * DiditSdk has no application context yet.
     */
    val uploadManager: FaceUploadManager by lazy {
        FaceUploadManager(
            context = DiditSdk.applicationContext
                ?: throw IllegalStateException("DiditSdk not initialized")
        )
    }

    // MARK: - State passthrough

    var videoSegmentPaths: List<String> = emptyList()
        private set

    // MARK: - Active liveness state

    private val _isWebViewReady = MutableStateFlow(false)
    /**
     * Readiness of the WebView for the current run; startActiveLiveness resets it so a ready
     * signal from an earlier run does not count.
     */
    val isWebViewReady: StateFlow<Boolean> = _isWebViewReady.asStateFlow()

    // MARK: - Internal state

    internal var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, it takes precedence over onComplete for responses passed to
     * handleUploadSuccess(NextStepResponse).
     */
    internal var onResponse: ((NextStepResponse) -> Unit)? = null
    internal var onActiveLivenessTransition: (() -> Unit)? = null
    
    /** Invoked when active liveness ends in an error or its revalidation fails. */
    internal var onActiveLivenessReset: (() -> Unit)? = null

    var capturedImage: Bitmap? = null
        private set

    // MARK: - Lifecycle

    fun start(data: SessionStepData? = null) {
        // Explicit data wins over the shared session data; if both are null the method falls back
        // to PASSIVE.
        val d = data ?: DiditSdk.sessionStepData
        livenessMethod = d?.faceLivenessMethod ?: LivenessMethod.PASSIVE
        // Resets only the screen; captured data, flags and any pending toast are left as they
        // were.
        _currentScreen.value = FaceScreen.INTRO

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FaceCoordinator] Started: livenessMethod=${livenessMethod.value}")
        }
    }

    // MARK: - Actions

    fun proceedFromIntro() {
        _currentScreen.value = FaceScreen.CAPTURE
    }

    fun onWebViewReady() {
        _isWebViewReady.value = true
    }

    fun startActiveLiveness() {
        _isActiveLivenessInProgress.value = true
        _isWebViewReady.value = false
    }

    fun handleActiveLivenessComplete() {
        // The transition callback fires before the progress flag clears and before the network
        // call starts.
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false

        viewModelScope.launch {
            try {
                val service = DiditSdk.apiService ?: throw Exception("API not initialized")
                // Revalidation: the server, not the WebView, decides which step comes next.
                val response = service.getSessionStep(DiditSdk.languageCode)
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result != null) {
                        val sessionData = SessionStepData.from(result)
                        // Shared session data is updated before completion so that the receiver of
                        // onComplete reads the fresh state.
                        DiditSdk.updateSessionStepData(sessionData)

                        // A final session status overrides currentStep, so a finished or
                        // terminated session ends the flow with FINISHED.
                        val isTerminal = sessionData.status.isFinal
                        if (isTerminal) {
                            if (SdkLogger.isEnabled) {
                                Log.i("DiditSDK", "[FaceCoordinator] Session is ${sessionData.status} after active liveness — finishing")
                            }
                            complete(SessionCurrentStep.FINISHED)
                        } else {
                            complete(sessionData.currentStep)
                        }
                    } else {
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation - empty response")
                        }
                        // An empty body is handled exactly like an HTTP failure: reset callback,
                        // generic toast, back to INTRO.
                        onActiveLivenessReset?.invoke()
                        _errorToastMessage.value = "Verification failed"
                        _currentScreen.value = FaceScreen.INTRO
                    }
                } else {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation failed: ${response.code()}")
                    }
                    onActiveLivenessReset?.invoke()
                    _errorToastMessage.value = "Verification failed"
                    _currentScreen.value = FaceScreen.INTRO
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation error: ${e.message}")
                }
                onActiveLivenessReset?.invoke()
                // The exception text is shown to the user as is, for example "API not initialized"
                // when the SDK has no API service.
                _errorToastMessage.value = e.message ?: "Verification failed"
                _currentScreen.value = FaceScreen.INTRO
            }
        }
    }

    fun handleActiveLivenessCancelled() {
        _isActiveLivenessInProgress.value = false
        // Without an application context, the resource name itself becomes the toast text. Unlike
        // the error path, cancelling does not invoke onActiveLivenessReset.
        _errorToastMessage.value = DiditSdk.applicationContext?.getString(R.string.face_verification_cancelled)
            ?: "face_verification_cancelled"
        _currentScreen.value = FaceScreen.INTRO
    }

    fun handleActiveLivenessError(code: String, message: String?) {
        // The parsed code is used only in the log; the toast shows the raw message or a generic
        // fallback.
        val errorCode = ActiveLivenessErrorCode.from(code)
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[FaceCoordinator] Active liveness error: ${errorCode.code} - ${message ?: "no message"}")
        }
        
        onActiveLivenessReset?.invoke()
        _isActiveLivenessInProgress.value = false
        _errorToastMessage.value = message ?: "Verification failed. Please try again."
        _currentScreen.value = FaceScreen.INTRO
    }

    /**
     * ACTIVE_3D and FLASHING use the WebView path; every other method counts as passive.
     */
    val isActiveLiveness: Boolean
        get() = livenessMethod == LivenessMethod.ACTIVE_3D || livenessMethod == LivenessMethod.FLASHING

    fun goBack() {
        // Going back only acts from CAPTURE; on INTRO it does nothing and leaves captured data
        // untouched.
        if (_currentScreen.value == FaceScreen.CAPTURE) {
            clearCapturedData()
            _currentScreen.value = FaceScreen.INTRO
        }
    }

    /**
     * This overload goes through onResponse when it is set, while the SessionCurrentStep overloads
     * always go straight to onComplete.
     */
    fun handleUploadSuccess(response: NextStepResponse) {
        complete(response)
    }

    fun handleUploadSuccess(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    fun handleUploadContinue(nextStep: SessionCurrentStep) {
        complete(nextStep)
    }

    fun clearErrorToast() {
        _errorToastMessage.value = null
    }

    fun setPermissionDeniedError(message: String) {
        _errorToastMessage.value = message
    }

    fun clearCapturedData() {
        capturedImage = null
        videoSegmentPaths = emptyList()
    }

    fun buildActiveLivenessURL(): String? {
        // Returns null when there is no session token. With language "en" and token "abc", the
        // result is "<web url>/en/session/abc?client=didit-sdk".
        val token = DiditSdk.sessionToken ?: run {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[FaceCoordinator] Cannot build active liveness URL - no session token")
            }
            return null
        }
        val lang = DiditSdk.languageCode
        val baseURL = ApiConfig.getWebUrl()
        return "$baseURL/$lang/session/$token?client=didit-sdk"
    }

    // MARK: - Callback setters

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnActiveLivenessTransition(callback: () -> Unit) {
        onActiveLivenessTransition = callback
    }

    fun setOnActiveLivenessReset(callback: () -> Unit) {
        onActiveLivenessReset = callback
    }

    // MARK: - Data passthrough for upload

    fun didCaptureFace(image: Bitmap) {
        // Keeps a reference to the bitmap until clearCapturedData or goBack drops it.
        capturedImage = image
    }

    fun setVideoSegments(paths: List<String>) {
        videoSegmentPaths = paths
    }

    // MARK: - Internal

    private fun complete(step: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FaceCoordinator] Face step complete, next step: $step")
        }
        onComplete?.invoke(step)
    }

    private fun complete(nextStep: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FaceCoordinator] Face step complete, next step: ${nextStep.getNextStepEnum()}")
        }
        // A local copy of the mutable property allows a smart cast and a single read of the
        // callback.
        val onResponse = this.onResponse
        if (onResponse != null) {
            onResponse(nextStep)
        } else {
            // Without onResponse, the response is reduced to its next-step enum for onComplete.
            onComplete?.invoke(nextStep.getNextStepEnum())
        }
    }

    /**
     * Update the shared session data after step completes.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Does nothing when no shared session data exists; otherwise it stores the response
        // applied to the current data.
        val current = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }
}

/*
 * Runs the NFC document-reading step of a verification session as a ViewModel. It exposes screen,
 * sheet, error, upload and skip state as read-only flows for a UI to observe. The calls go in this
 * order: setOnComplete and start load the callback, MRZ key and skip permission, then
 * checkNfcAvailability and startScanning run, and the reader's outcome comes back through
 * handleReadSuccess or handleReadError. An upload or skip response updates the stored session
 * data, and its next step goes to the completion callback. Failures other than 4xx API errors
 * trigger a current-step refresh that either moves on or shows an error.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Until start runs, mrzKey is null and allowSkip is false, so startScanning reports NoMrzKey and
 * skipNfc does nothing.
 */
class NfcCoordinator : ViewModel() {

    private val _currentScreen = MutableStateFlow(NfcScreen.INTRO)
    val currentScreen: StateFlow<NfcScreen> = _currentScreen.asStateFlow()

    private val _showNfcSheet = MutableStateFlow(false)
    val showNfcSheet: StateFlow<Boolean> = _showNfcSheet.asStateFlow()

    private val _currentError = MutableStateFlow<NfcError?>(null)
    val currentError: StateFlow<NfcError?> = _currentError.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _uploadStatus = MutableStateFlow<String?>(null)
    val uploadStatus: StateFlow<String?> = _uploadStatus.asStateFlow()

    private val _isSkipping = MutableStateFlow(false)
    val isSkipping: StateFlow<Boolean> = _isSkipping.asStateFlow()

    internal val nfcManager = NfcReaderManager()

    private var mrzKey: String? = null
    var allowSkip: Boolean = false
        private set
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /**
     * Falls back to DiditSdk.sessionStepData when no data is passed. allowSkip is true only when
     * allowNfcSkip is exactly true, so null session data gives false. Error and sheet flags are
     * not reset here.
     */
    internal fun start(data: SessionStepData? = null) {
        val sessionData = data ?: DiditSdk.sessionStepData
        mrzKey = sessionData?.mrzKey
        allowSkip = sessionData?.allowNfcSkip == true
        _currentScreen.value = NfcScreen.INTRO
        // Only the key's length is logged, never its contents.
        if (SdkLogger.isEnabled) Log.i(
            "DiditSDK",
            "[NfcCoordinator] Started: mrzKey=${if (mrzKey != null) "present (${mrzKey!!.length} chars)" else "null"}, allowSkip=$allowSkip"
        )
    }

    /**
     * Only the unavailable case changes state; when NFC exists, the screen stays as it is and the
     * antenna position is just logged.
     */
    fun checkNfcAvailability(context: Context) {
        if (!NfcAvailability.isAvailable(context)) {
            _currentScreen.value = NfcScreen.UNAVAILABLE
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[NfcCoordinator] NFC not available on this device")
        } else {
            val position = NfcAvailability.getAntennaPosition(context)
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[NfcCoordinator] NFC antenna position: $position")
        }
    }

    fun startScanning(activity: Activity) {
        val key = mrzKey
        // Both checks set an error and return before the sheet opens, so the reader never starts
        // without a non-empty key and NFC switched on.
        if (key.isNullOrEmpty()) {
            _currentError.value = NfcError.NoMrzKey
            return
        }

        if (!NfcAvailability.isEnabled(activity)) {
            _currentError.value = NfcError.NfcDisabled
            return
        }

        _currentError.value = null
        _showNfcSheet.value = true
        nfcManager.startReading(activity, key)
    }

    /**
     * The upload runs in viewModelScope, so clearing the ViewModel cancels it.
     */
    fun handleReadSuccess(result: NfcReadResult) {
        viewModelScope.launch {
            uploadNfcData(result)
        }
    }

    fun handleReadError(error: NfcError) {
        _showNfcSheet.value = false
        _currentError.value = error
        nfcManager.stopReading()
    }

    fun dismissSheet() {
        _showNfcSheet.value = false
        nfcManager.stopReading()
    }

    /**
     * Clears the error and resets the reader but neither opens the sheet nor starts reading;
     * startScanning must be called again.
     */
    fun retryScanning() {
        _currentError.value = null
        nfcManager.reset()
    }

    fun skipNfc() {
        if (!allowSkip) return

        viewModelScope.launch {
            _isSkipping.value = true
            try {
                val sessionToken = DiditSdk.sessionToken
                    ?: throw NfcApiException("No session token", 0)
                val context = DiditSdk.applicationContext
                    ?: throw NfcApiException("No application context", 0)

                val response = NfcApiClient.skipNfc(sessionToken, context)
                _isSkipping.value = false

                updateSessionFromResponse(response)
                complete(response.nextStepEnum)
            } catch (e: NfcApiException) {
                // Only 4xx errors fall through here; every other NfcApiException is handled by the
                // recovery.
                if (recoverAfterAmbiguousFailure(e, "nfc_skip")) return@launch
                _isSkipping.value = false
                _currentError.value = NfcError.UploadFailed(e.message)
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcCoordinator] Skip failed: ${e.message}")
            } catch (e: Exception) {
                // For non-API exceptions the recovery always returns true, so its result needs no
                // check.
                recoverAfterAmbiguousFailure(e, "nfc_skip")
            }
        }
    }

    private suspend fun uploadNfcData(result: NfcReadResult) {
        _isUploading.value = true
        // Status moves through the uploading, processing and success keys as the upload advances,
        // and is cleared on failure.
        _uploadStatus.value = "nfc_upload_uploading"

        try {
            val sessionToken = DiditSdk.sessionToken
                ?: throw NfcApiException("No session token", 0)
            val context = DiditSdk.applicationContext
                ?: throw NfcApiException("No application context", 0)

            _uploadStatus.value = "nfc_upload_processing"
            val response = NfcApiClient.uploadNfc(sessionToken, result, context)
            _isUploading.value = false
            _uploadStatus.value = "nfc_upload_success"
            // Holds the success status on screen for 500 ms before the sheet closes and the step
            // completes.
            delay(500)

            updateSessionFromResponse(response)

            _showNfcSheet.value = false
            complete(response.nextStepEnum)
        } catch (e: NfcApiException) {
            if (recoverAfterAmbiguousFailure(e, "nfc_upload")) return
            _showNfcSheet.value = false
            _isUploading.value = false
            _uploadStatus.value = null
            _currentError.value = NfcError.UploadFailed(e.message)
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[NfcCoordinator] Upload failed: ${e.message}")
        } catch (e: Exception) {
            recoverAfterAmbiguousFailure(e, "nfc_upload")
        }
    }

    private fun complete(step: SessionCurrentStep) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[NfcCoordinator] NFC step complete, next step: $step")
        onComplete?.invoke(step)
    }

    /**
     * Returns false only for an NfcApiException with status 400 to 499, leaving the caller to show
     * its own error. Otherwise it suspends until StepRecovery returns the server's current step
     * and clears every progress flag. For example, if an upload times out after the server
     * accepted it, the refreshed step is no longer NFC and the flow moves on.
     */
    private suspend fun recoverAfterAmbiguousFailure(error: Throwable, step: String): Boolean {
        if (error is NfcApiException && error.statusCode in 400..499) return false

        val currentStep = StepRecovery.refreshCurrentStepUntilSuccess(step).currentStep

        _showNfcSheet.value = false
        _isUploading.value = false
        _isSkipping.value = false
        _uploadStatus.value = null

        // A step other than NFC means the server has moved on, so that step is completed. If the
        // step is still NFC, the user stays on the NFC screen with an error.
        if (currentStep != SessionCurrentStep.NFC) {
            complete(currentStep)
        } else {
            _currentError.value = NfcError.Unknown(error.message ?: "NFC verification failed")
        }
        return true
    }

    /** Applies the API response to the stored session step data, if any. */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without stored session data the response is not applied, but callers still complete with
        // its next step.
        val original = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(original))
    }
}

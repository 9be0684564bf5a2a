/*
 * Runs a document-capture step as a small screen state machine. A ViewModel holds the current
 * screen, the chosen document type and country, whether a back side is needed, and captured image
 * bytes, and exposes each as a read-only StateFlow. start picks the opening screen from the API
 * step and the session step data, and it skips selection when only one country and one document
 * are allowed. After that, didSelectDocument, didCaptureFront, goBack, scanInstead and
 * uploadInstead move between screens through navigate. In most methods, UPLOAD in the allowed
 * capture methods chooses the upload screens over the scan screens, and camera scan is the
 * fallback when no step data is set.
 */
package me.didit.sdk.features.document

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

internal class DocumentCoordinator : ViewModel() {

    /**
     * Starts at SELECT. start and reset also write this value directly, without going through
     * navigate and its logging.
     */
    private val _currentScreen = MutableStateFlow(DocumentScreen.SELECT)
    val currentScreen: StateFlow<DocumentScreen> = _currentScreen.asStateFlow()

    private val _selectedDocumentType = MutableStateFlow<DocumentType?>(null)
    val selectedDocumentType: StateFlow<DocumentType?> = _selectedDocumentType.asStateFlow()

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    /**
     * Defaults to true, so a back side is expected until a document type says otherwise. reset
     * restores this default.
     */
    private val _requiresBackScan = MutableStateFlow(true)
    val requiresBackScan: StateFlow<Boolean> = _requiresBackScan.asStateFlow()

    private val _frontImage = MutableStateFlow<ByteArray?>(null)
    val frontImage: StateFlow<ByteArray?> = _frontImage.asStateFlow()

    private val _backImage = MutableStateFlow<ByteArray?>(null)
    val backImage: StateFlow<ByteArray?> = _backImage.asStateFlow()

    /**
     * Kept apart from frontImage. It is set only through setFrontCameraImage and cleared by
     * clearSelectedImages.
     */
    private val _frontCameraImage = MutableStateFlow<ByteArray?>(null)
    val frontCameraImage: StateFlow<ByteArray?> = _frontCameraImage.asStateFlow()

    /**
     * Built on first access from the SDK application context. Touching it before DiditSdk has a
     * context throws IllegalStateException, and calling reset counts as touching it.
     */
    val uploadManager: DocumentUploadManager by lazy {
        val ctx = DiditSdk.applicationContext
            ?: throw IllegalStateException("DiditSdk must be initialized before using DocumentCoordinator")
        DocumentUploadManager(ctx)
    }

    /**
     * Recorded by start and put back to OCR by reset.
     */
    private var apiStep: SessionCurrentStep = SessionCurrentStep.OCR
    /**
     * True only when start is entered at OCR_BACK. While it is true and uploads are not allowed,
     * going back from the back-side screens to the front scan is blocked.
     */
    private var isResuming: Boolean = false
    /**
     * start falls back to DiditSdk.sessionStepData for this value. When it is null, most methods
     * treat camera scan as the only allowed capture method.
     */
    private var sessionStepData: SessionStepData? = null

    /**
     * When set, onResponse takes precedence over onComplete in complete(NextStepResponse).
     */
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    fun clearSelectedImages() {
        _frontImage.value = null
        _backImage.value = null
        _frontCameraImage.value = null
    }

    /**
     * Forwards only the step and does nothing if no onComplete callback is registered.
     */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i(TAG, "[DocumentCoordinator] Document step complete, next step: $nextStep")
        }
        onComplete?.invoke(nextStep)
    }

    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i(
                TAG,
                "[DocumentCoordinator] Document step complete, next step: ${response.nextStepEnum}",
            )
        }
        // Reads the field into a local once, so the null check and the call see the same callback.
        val nextStepCallback = onResponse
        if (nextStepCallback != null) {
            nextStepCallback(response)
        } else {
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    /**
     * When requiresBackScan is false the screen stays unchanged, so whatever ends the step must
     * happen elsewhere.
     */
    fun didCaptureFront() {
        if (_requiresBackScan.value) {
            navigate(DocumentScreen.BACK_SCAN)
        }
    }

    fun didCaptureBack() {
        // No state change is needed after the back capture
    }

    fun didSelectDocument(type: DocumentType, countryCode: String?) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode
        // Also stores the country on the SDK singleton, where it is shared beyond this ViewModel.
        DiditSdk.selectedDocumentCountry = countryCode
        _requiresBackScan.value = type.requiresBackScan

        if (SdkLogger.isEnabled) {
            Log.i(
                TAG,
                "[DocumentCoordinator] Document selected: ${type.code}, country: $countryCode, requiresBackScan: ${type.requiresBackScan}",
            )
        }

        // Example: allowed methods [CAMERA_SCAN, UPLOAD] open UPLOAD_FRONT. Null step data yields
        // [CAMERA_SCAN] and opens FRONT_SCAN.
        val methods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
        if (methods.contains(ImageCaptureMethod.UPLOAD)) {
            navigate(DocumentScreen.UPLOAD_FRONT)
        } else {
            navigate(DocumentScreen.FRONT_SCAN)
        }
    }

    /**
     * Stores the bytes for the given side without changing screens. Any other side value is
     * ignored but is still logged.
     */
    fun didSelectImage(imageData: ByteArray, side: DocumentSide) {
        when (side) {
            DocumentSide.FRONT -> _frontImage.value = imageData
            DocumentSide.BACK -> _backImage.value = imageData
            else -> {}
        }

        if (SdkLogger.isEnabled) {
            Log.d(TAG, "[DocumentCoordinator] Image selected for $side side, size: ${imageData.size} bytes")
        }
    }

    /**
     * Mirrors goBack: it returns true exactly for the screens where goBack would move to another
     * screen.
     */
    fun getCanGoBack(): Boolean {
        val methods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        return when (_currentScreen.value) {
            DocumentScreen.SELECT -> false

            DocumentScreen.FRONT_SCAN ->
                // Back leads to UPLOAD_FRONT or SELECT, so it is always possible
                if (methods.contains(ImageCaptureMethod.UPLOAD)) true else true

            // Example: after resuming at OCR_BACK with camera only, this is false, since there is
            // no front screen to return to.
            DocumentScreen.BACK_SCAN ->
                methods.contains(ImageCaptureMethod.UPLOAD) || !isResuming

            DocumentScreen.UPLOAD_FRONT -> true

            DocumentScreen.UPLOAD_BACK ->
                methods.contains(ImageCaptureMethod.UPLOAD) || !isResuming
        }
    }

    fun goBack() {
        val methods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        when (_currentScreen.value) {
            DocumentScreen.SELECT -> { /* Can't go back */ }

            DocumentScreen.FRONT_SCAN -> {
                // When uploads are allowed, go back to upload front screen
                if (methods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else {
                    navigate(DocumentScreen.SELECT)
                }
            }

            // When uploads are allowed, going back from a camera scan returns to the matching
            // upload screen rather than to the previous side.
            DocumentScreen.BACK_SCAN -> {
                if (methods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_BACK)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // If resuming only allows camera back scan, can't go back
            }

            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.SELECT)

            DocumentScreen.UPLOAD_BACK -> {
                if (methods.contains(ImageCaptureMethod.UPLOAD)) {
                    // When uploads are allowed, back goes to the upload front screen
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else if (!isResuming) {
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // If resuming, can't go back
            }
        }
    }

    fun navigate(to: DocumentScreen) {
        if (SdkLogger.isEnabled) {
            Log.d(TAG, "[DocumentCoordinator] Navigating to: $to")
        }
        _currentScreen.value = to
    }

    /**
     * Only logs here. Callbacks, image data and the upload manager are left as they are.
     */
    public override fun onCleared() {
        super.onCleared()

        if (SdkLogger.isEnabled) {
            Log.d(TAG, "[DocumentCoordinator] ViewModel cleared")
        }
    }

    /**
     * The callbacks are kept, so a restarted flow reports to the same listeners.
     */
    fun reset() {
        _currentScreen.value = DocumentScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        _requiresBackScan.value = true
        clearSelectedImages()
        apiStep = SessionCurrentStep.OCR
        isResuming = false
        sessionStepData = null
        uploadManager.reset()
    }

    /**
     * Only the two upload screens have a camera counterpart. On any other screen this does
     * nothing.
     */
    fun scanInstead() {
        when (_currentScreen.value) {
            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.FRONT_SCAN)
            DocumentScreen.UPLOAD_BACK -> navigate(DocumentScreen.BACK_SCAN)
            else -> Unit
        }
    }

    fun setFrontCameraImage(imageData: ByteArray) {
        _frontCameraImage.value = imageData
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * An explicit sessionStepData argument overrides the SDK-level one. Call this before relying
     * on allowed methods in selection or back navigation.
     */
    fun start(fromApiStep: SessionCurrentStep, sessionStepData: SessionStepData? = null) {
        apiStep = fromApiStep
        this.sessionStepData = sessionStepData ?: DiditSdk.sessionStepData
        val methods = this.sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        when (fromApiStep) {
            SessionCurrentStep.OCR -> {
                isResuming = false
                // Fills type and country from the session first, so a successful auto-skip
                // overwrites them afterwards.
                populateFromSessionState()
                val autoSkip = checkAutoSkipConditions()
                if (autoSkip != null) {
                    _selectedDocumentType.value = autoSkip.first
                    _selectedCountryCode.value = autoSkip.second
                    DiditSdk.selectedDocumentCountry = autoSkip.second
                    _requiresBackScan.value = autoSkip.first.requiresBackScan
                    if (SdkLogger.isEnabled) {
                        Log.i(
                            TAG,
                            "[DocumentCoordinator] Auto-skipping document selection: single country (${autoSkip.second}) and single document (${autoSkip.first.code})",
                        )
                    }
                    if (methods.contains(ImageCaptureMethod.UPLOAD)) {
                        _currentScreen.value = DocumentScreen.UPLOAD_FRONT
                    } else {
                        _currentScreen.value = DocumentScreen.FRONT_SCAN
                    }
                    // Returning here skips the fallback to SELECT below.
                    return
                }
                _currentScreen.value = DocumentScreen.SELECT
            }

            SessionCurrentStep.OCR_BACK -> {
                // Resuming from the back side means the front was captured earlier, so type and
                // country come only from the session data.
                isResuming = true
                populateFromSessionState()
                if (methods.contains(ImageCaptureMethod.UPLOAD)) {
                    _currentScreen.value = DocumentScreen.UPLOAD_BACK
                } else {
                    _currentScreen.value = DocumentScreen.BACK_SCAN
                }
            }

            else -> {
                _currentScreen.value = DocumentScreen.SELECT
            }
        }
    }

    /**
     * Unlike the other methods, no camera-only default applies here: without step data this
     * returns at once and the screen stays put.
     */
    fun uploadInstead() {
        val methods = sessionStepData?.imageCaptureMethodsAllowed ?: return
        if (!methods.contains(ImageCaptureMethod.UPLOAD)) return
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.UPLOAD_FRONT)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.UPLOAD_BACK)
            else -> Unit
        }
    }

    private fun populateFromSessionState() {
        val stepData = sessionStepData ?: return
        val type = stepData.documentType
        if (type != null) {
            _selectedDocumentType.value = type
            _requiresBackScan.value = type.requiresBackScan
        }
        // countryExpected wins over country when both are set. If both are null, the current
        // country selection is left untouched.
        val country = stepData.countryExpected ?: stepData.country
        if (country != null) {
            _selectedCountryCode.value = country
        }
    }

    // Returns the only document and country when the session allows exactly one of each
    private fun checkAutoSkipConditions(): Pair<DocumentType, String>? {
        // Example: one allowed country with two enabled documents returns null, so the selection
        // screen is shown.
        val opts = sessionStepData?.documentsAllowed ?: return null
        val countries = opts.allowedCountryCodes()
        // Needs exactly one country. With zero or several countries, the user chooses on the
        // selection screen.
        if (countries.size != 1) return null
        val countryCode = countries.first()
        val documents = opts.enabledDocuments(countryCode)
        if (documents.size != 1) return null
        return Pair(documents.first(), countryCode)
    }

    companion object {
        private const val TAG = "DiditSDK"
    }
}

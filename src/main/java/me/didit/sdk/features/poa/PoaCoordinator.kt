package me.didit.sdk.features.poa

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinates navigation within the Proof of Address screens.
 * Screen-based navigation managed by the ViewModel.
 */
class PoaCoordinator : ViewModel() {

  // --- Navigation State ---

  /** Current screen. */
  private val _currentScreen = MutableStateFlow(PoaScreen.SELECT)
  val currentScreen: StateFlow<PoaScreen> = _currentScreen.asStateFlow()

  /** Selected document type. */
  private val _selectedDocumentType = MutableStateFlow<POADocumentType?>(null)
  val selectedDocumentType: StateFlow<POADocumentType?> = _selectedDocumentType.asStateFlow()

  /** Selected country code. */
  private val _selectedCountryCode = MutableStateFlow<String?>(null)
  val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

  // --- Session Data ---

  private var sessionStepData: SessionStepData? = null

  // --- Callbacks ---

  /** Completion callback with the resolved next step. Used only when [onResponse] is not set. */
  private var onComplete: ((SessionCurrentStep) -> Unit)? = null

  /**
   * Completion callback receiving the full [NextStepResponse].
   * Takes precedence over [onComplete] when set.
   */
  private var onResponse: ((NextStepResponse) -> Unit)? = null

  fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
    onComplete = callback
  }

  internal fun setOnResponse(callback: (NextStepResponse) -> Unit) {
    onResponse = callback
  }

  // --- Upload Manager ---

  /** Upload manager — created lazily on first use, scoped to the POA flow. */
  val uploadManager: PoaUploadManager by lazy {
    PoaUploadManager(
      DiditSdk.applicationContext
        ?: throw IllegalStateException("DiditSdk must be initialized before using PoaCoordinator")
    )
  }

  // --- Public API ---

  /**
   * Start the POA flow.
   * Reads the allowed POA documents from sessionStepData.
   * Auto-skip selection screen if single country + single document.
   */
  internal fun start(sessionStepData: SessionStepData? = null) {
    this.sessionStepData = sessionStepData ?: DiditSdk.sessionStepData

    val allowed = this.sessionStepData?.poaDocumentsAllowed

    // Auto-skip if single option
    if (allowed != null && allowed.isSingleOption) {
      val autoData = allowed.singleOptionData
      if (autoData != null) {
        _selectedCountryCode.value = autoData.first
        _selectedDocumentType.value = autoData.second
        if (SdkLogger.isEnabled()) Log.i(
          "DiditSDK",
          "[PoaCoordinator] Auto-skipping selection: single country (${autoData.first}) and single document (${autoData.second})",
        )
        _currentScreen.value = PoaScreen.UPLOAD
        return
      }
    }

    _currentScreen.value = PoaScreen.SELECT
  }

  /**
   * Document selection complete — advance to upload screen.
   */
  fun didSelectDocument(type: POADocumentType, countryCode: String) {
    // Only set if null
    if (_selectedDocumentType.value == null) {
      _selectedDocumentType.value = type
    }
    if (_selectedCountryCode.value == null) {
      _selectedCountryCode.value = countryCode
    }

    if (SdkLogger.isEnabled()) Log.i(
      "DiditSDK",
      "[PoaCoordinator] Selected: ${type.value}, country: $countryCode",
    )

    _currentScreen.value = PoaScreen.UPLOAD
  }

  /** Whether going back from upload to selection is possible (not for a single option). */
  val canGoBack: Boolean
    get() = when (_currentScreen.value) {
      PoaScreen.SELECT -> false
      PoaScreen.UPLOAD -> {
        val allowed = sessionStepData?.poaDocumentsAllowed
        allowed != null && !allowed.isSingleOption
      }
    }

  fun goBack() {
    when (_currentScreen.value) {
      PoaScreen.SELECT -> {} // Already on the first screen
      PoaScreen.UPLOAD -> {
        if (canGoBack) {
          _selectedDocumentType.value = null
          _selectedCountryCode.value = null
          _currentScreen.value = PoaScreen.SELECT
        }
      }
    }
  }

  /**
   * Complete the POA step and notify the parent via callback.
   */
  fun complete(nextStep: SessionCurrentStep) {
    if (SdkLogger.isEnabled()) Log.i(
      "DiditSDK",
      "[PoaCoordinator] POA step complete, next step: $nextStep",
    )
    onComplete?.invoke(nextStep)
  }

  /**
   * Complete with the full [NextStepResponse].
   * Passes the response to [onResponse] when set; otherwise falls back to [onComplete]
   * with just the next step.
   */
  internal fun complete(response: NextStepResponse) {
    if (SdkLogger.isEnabled()) Log.i(
      "DiditSDK",
      "[PoaCoordinator] POA step complete, next step: ${response.nextStepEnum}",
    )
    val responseCallback = onResponse
    if (responseCallback != null) {
      responseCallback.invoke(response)
      return
    }
    onComplete?.invoke(response.nextStepEnum)
  }

  /** Reset all state for a new session. */
  fun reset() {
    _currentScreen.value = PoaScreen.SELECT
    _selectedDocumentType.value = null
    _selectedCountryCode.value = null
    sessionStepData = null
    uploadManager.reset()
  }

  override fun onCleared() {
    super.onCleared()
    if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[PoaCoordinator] ViewModel cleared")
  }
}

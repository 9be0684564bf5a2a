/*
 * Drives the KYB business verification flow and exposes its state as read-only StateFlows for the
 * UI to observe. `start` picks the first screen from session step data. The search, select,
 * submit, key-people and upload methods each call `KybApi` on the IO dispatcher, toggle loading
 * and error state, store the result, and route on the step the backend returns.
 * `navigateToKybStep` maps KYB API steps to screens, while any non-KYB step ends the flow through
 * the `onComplete` or `onResponse` callbacks. `currentApiStep` and the session data mirrored into
 * `DiditSdk` are shared across these paths, so call `start` before the actions, and set the
 * callbacks before the flow can finish.
 */
package me.didit.sdk.features.kyb

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.KybApi
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSubmitPayload
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinates the KYB business verification flow navigation.
 */
class KybCoordinator {

    /**
     * Starts at SEARCH; `start`, the navigation methods and the API handlers overwrite it.
     */
    private val _currentScreen = MutableStateFlow(KybScreen.SEARCH)
    val currentScreen: StateFlow<KybScreen> = _currentScreen.asStateFlow()

    /**
     * Cleared by `goBackToSearch`, and replaced whenever `pollSearchStatus` succeeds.
     */
    private val _searchResponse = MutableStateFlow<KybSearchResponse?>(null)
    val searchResponse: StateFlow<KybSearchResponse?> = _searchResponse.asStateFlow()

    /**
     * Set before the select request, so it keeps the chosen company even when the request fails.
     */
    private val _selectedCompany = MutableStateFlow<KybCompanySearchResult?>(null)
    val selectedCompany: StateFlow<KybCompanySearchResult?> = _selectedCompany.asStateFlow()

    private val _kybCheck = MutableStateFlow<KybCheckResponse?>(null)
    val kybCheck: StateFlow<KybCheckResponse?> = _kybCheck.asStateFlow()

    /**
     * Also set from the resolved company when `start` resumes at CONFIRMATION.
     */
    private val _searchCountry = MutableStateFlow<String?>(null)
    val searchCountry: StateFlow<String?> = _searchCountry.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Each action clears this when it begins and fills it from the exception message when it
     * fails.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _documentUploadResponse = MutableStateFlow<KybDocumentUploadResponse?>(null)
    val documentUploadResponse: StateFlow<KybDocumentUploadResponse?> = _documentUploadResponse.asStateFlow()

    /**
     * Local copy of the step data; `start` and the helpers fall back to `DiditSdk.sessionStepData`
     * when it is null.
     */
    private val _sessionData = MutableStateFlow<SessionStepData?>(null)
    internal val sessionData: StateFlow<SessionStepData?> = _sessionData.asStateFlow()

    /**
     * `onComplete` receives the next non-KYB step; when `onResponse` is set, it takes priority in
     * `completeKyb(response)`.
     */
    internal var onComplete: ((SessionCurrentStep) -> Unit)? = null
    internal var onResponse: ((NextStepResponse) -> Unit)? = null

    /** Called whenever the coordinator moves to a new API step. */
    internal var onStepChanged: ((SessionCurrentStep) -> Unit)? = null
    /**
     * Compared with the recovered step after an ambiguous failure to tell whether the backend
     * moved to another KYB step.
     */
    private var currentApiStep: SessionCurrentStep = SessionCurrentStep.KYB_REGISTRY

    // --- Start flow ---

    internal fun start(step: SessionCurrentStep, initialData: SessionStepData? = null) {
        // Recorded first, so recovery compares against the requested step even if the method
        // returns early for lack of data.
        currentApiStep = step
        _sessionData.value = initialData ?: DiditSdk.sessionStepData

        // Without any step data no screen is chosen, and `currentScreen` keeps its previous value.
        val data = _sessionData.value ?: return
        SdkLogger.i("[KybCoordinator] Starting: step=${step.value}, status=${data.status}")

        // Checked before the step switch, so it overrides the requested step. For example,
        // step=KYB_DOCUMENTS with currentStep FINISHED and two pending key people opens
        // ASSOCIATED_PARTIES.
        val hasKeyPeoplePending = data.keyPeoplePending?.isNotEmpty() == true
        if (data.currentStep == SessionCurrentStep.FINISHED &&
            (data.status == SessionStatus.AWAITING_USER || hasKeyPeoplePending)) {
            SdkLogger.i("[KybCoordinator] Resuming to ASSOCIATED_PARTIES (awaiting user)")
            _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            return
        }

        // Same mapping as `navigateToKybStep`, but unknown steps fall back to SEARCH instead of
        // completing, and `onStepChanged` is not fired.
        when (step) {
            SessionCurrentStep.KYB_REGISTRY -> {
                // Both conditions must hold; a "confirmation" sub-step without a company still
                // opens SEARCH.
                if (data.kybRegistrySubStep == "confirmation" && data.kybCompany != null) {
                    _searchCountry.value = data.kybCompany?.countryCode
                    SdkLogger.i("[KybCoordinator] Resuming to CONFIRMATION (company already resolved)")
                    _currentScreen.value = KybScreen.CONFIRMATION
                    return
                }
                _currentScreen.value = KybScreen.SEARCH
            }
            SessionCurrentStep.KYB_DOCUMENTS -> _currentScreen.value = KybScreen.DOCUMENTS
            SessionCurrentStep.KYB_KEY_PEOPLE -> _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            SessionCurrentStep.KYB_COMPANY_AML -> _currentScreen.value = KybScreen.PROCESSING
            else -> _currentScreen.value = KybScreen.SEARCH
        }
    }

    // --- Navigation ---

    fun goBackToSearch() {
        // Query and country are kept; only the results and the selection are dropped.
        _searchResponse.value = null
        _selectedCompany.value = null
        _currentScreen.value = KybScreen.SEARCH
    }

    fun goBackToResults() {
        _currentScreen.value = KybScreen.RESULTS
    }

    /**
     * Changes only the screen; `currentApiStep` and `onStepChanged` are untouched.
     */
    fun navigateTo(screen: KybScreen) {
        SdkLogger.i("[KybCoordinator] Navigating to $screen")
        _currentScreen.value = screen
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /**
     * The `onResponse` property already generates a setter with this JVM signature, so the
     * function needs a distinct JVM name.
     */
    @JvmName("setOnResponseCallback")
    internal fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnStepChanged(callback: (SessionCurrentStep) -> Unit) {
        onStepChanged = callback
    }

    fun clearError() {
        _errorMessage.value = null
    }

    // --- Session refresh ---

    suspend fun refreshSession(token: String) {
        // Updates only the local copy; neither `DiditSdk` nor the screen changes here.
        _sessionData.value = StepRecovery.refreshCurrentStepUntilSuccess(token)
    }

    /**
     * Recover from ambiguous write failures: re-read the backend's current
     * step until it succeeds and continue from there.
     */
    private suspend fun recoverAfterAmbiguousFailure(e: Throwable, writeTerminal: String) {
        // Failures that the recovery check rejects are only shown as an error, with no refresh.
        if (!StepRecovery.shouldRecoverAfterPostFailure(e)) {
            _errorMessage.value = e.message
            return
        }
        val recovered = StepRecovery.refreshCurrentStepUntilSuccess(writeTerminal)
        val step = recovered.currentStep
        // The recovered step picks the route. With `currentApiStep`=KYB_REGISTRY, recovering
        // KYB_DOCUMENTS opens DOCUMENTS, a non-KYB step goes to `onComplete` (never `onResponse`),
        // and recovering KYB_REGISTRY shows the error. The recovered data is not stored in
        // `sessionData`.
        when {
            step.isKybStep && step != currentApiStep -> navigateToKybStep(step)
            !step.isKybStep -> completeKyb(step)
            // Still on the same KYB step — surface the original error.
            else -> _errorMessage.value = e.message
        }
    }

    // --- Session data updates ---

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Applies the response onto `DiditSdk`'s copy rather than the local one; when `DiditSdk`
        // holds no data, neither store is updated.
        val updated = DiditSdk.sessionStepData?.let { existing ->
            response.applyTo(existing)
        } ?: return
        // The SDK copy is written first, then mirrored locally, so the two stay identical.
        DiditSdk.updateSessionStepData(updated)
        _sessionData.value = updated
    }

    // --- Search ---

    suspend fun searchCompany(country: String, query: String) {
        _isLoading.value = true
        _errorMessage.value = null
        // Stored before the request, so both values survive a failed search.
        _searchCountry.value = country
        _searchQuery.value = query

        val payload = KybSearchPayload(country, query)

        // Only the network call runs on IO; all state writes happen after it returns, in the
        // caller's context.
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearch(getSessionToken(), payload)
        }

        _isLoading.value = false
        // Success opens RESULTS; on failure the screen stays where it is and only the error is
        // shown.
        result.onSuccess { response ->
            _searchResponse.value = response
            _currentScreen.value = KybScreen.RESULTS
        }
        result.onFailure { e ->
            SdkLogger.e("KybCoordinator", "Search failed: ${e.message}")
            _errorMessage.value = e.message
        }
    }

    suspend fun pollSearchStatus(): KybSearchResponse? {
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearchStatus(getSessionToken())
        }
        // Polling leaves loading and error state alone; a failure returns null and keeps the
        // previous response.
        return result.getOrNull()?.also { _searchResponse.value = it }
    }

    // --- Select company ---

    suspend fun selectCompany(company: KybCompanySearchResult) {
        _isLoading.value = true
        _errorMessage.value = null
        _selectedCompany.value = company

        // Only the company's `kybResponseId` is sent to the backend.
        val payload = KybSelectPayload(company.kybResponseId)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSelect(getSessionToken(), payload)
        }

        _isLoading.value = false
        result.onSuccess { check ->
            _kybCheck.value = check
            _currentScreen.value = KybScreen.CONFIRMATION
        }
        result.onFailure { e ->
            SdkLogger.e("KybCoordinator", "Select failed: ${e.message}")
            _errorMessage.value = e.message
        }
    }

    // --- Submit company ---

    suspend fun submitCompany(data: KybCompanyData) {
        _isLoading.value = true
        _errorMessage.value = null

        // The SDK language is attached so the backend can localise its response.
        val payload = KybSubmitPayload(companyData = data, locale = DiditSdk.languageCode)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmit(getSessionToken(), payload)
        }

        _isLoading.value = false
        result.onSuccess { response ->
            handleNextStepResponse(response)
        }
        result.onFailure { e ->
            SdkLogger.e("KybCoordinator", "Submit failed: ${e.message}")
            // Unlike search and select, write failures go through recovery, because the write may
            // have reached the backend.
            recoverAfterAmbiguousFailure(e, "kyb_submit")
        }
    }

    // --- Key people ---

    suspend fun submitKeyPeople(payload: KybKeyPeopleSubmitPayload) {
        _isLoading.value = true
        _errorMessage.value = null
        // Any locale supplied by the caller is replaced with the SDK language.
        val localizedPayload = payload.copy(locale = DiditSdk.languageCode)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmitKeyPeople(getSessionToken(), localizedPayload)
        }

        _isLoading.value = false
        result.onSuccess { response ->
            if (response.status?.let { SessionStatus.fromJsonValue(it) } == SessionStatus.AWAITING_USER &&
                response.keyPeoplePending != null) {
                updateSessionFromResponse(response)
                _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            } else {
                handleNextStepResponse(response)
            }
        }
        result.onFailure { e ->
            SdkLogger.e("KybCoordinator", "Key people submit failed: ${e.message}")
            recoverAfterAmbiguousFailure(e, "kyb_key_people")
        }
    }

    // --- Documents ---

    suspend fun uploadDocuments(files: List<File>): Result<KybDocumentUploadResponse> {
        _isLoading.value = true
        _errorMessage.value = null

        val result = withContext(Dispatchers.IO) {
            KybApi.kybUploadDocuments(getSessionToken(), files, locale = DiditSdk.languageCode)
        }

        _isLoading.value = false
        result.onSuccess { r ->
            _documentUploadResponse.value = r
            // A null `nextStep`, or one equal to KYB_DOCUMENTS, leaves the screen unchanged. A
            // non-KYB step calls `completeKyb(step)`, so `onResponse` is skipped and the session
            // data is not updated from this response.
            r.nextStep?.let { nextStepStr ->
                if (nextStepStr != SessionCurrentStep.KYB_DOCUMENTS.value) {
                    val sessionStep = SessionCurrentStep.from(nextStepStr)
                    if (sessionStep.isKybStep) navigateToKybStep(sessionStep)
                    else completeKyb(sessionStep)
                }
            }
        }
        result.onFailure { e ->
            SdkLogger.e("KybCoordinator", "Document upload failed: ${e.message}")
            recoverAfterAmbiguousFailure(e, "kyb_documents")
        }
        // The raw result is returned as well, so the caller sees success or failure after the
        // state flows have been updated.
        return result
    }

    // --- Step resolution ---

    private fun handleNextStepResponse(response: NextStepResponse) {
        // Session data is updated before routing, so listeners and callbacks see the new data.
        updateSessionFromResponse(response)
        val nextStep = response.nextStepEnum
        SdkLogger.i("[KybCoordinator] Next step: ${nextStep.value}")

        // FINISHED with AWAITING_USER keeps the user in KYB instead of completing.
        if (nextStep == SessionCurrentStep.FINISHED &&
            response.status?.let { SessionStatus.fromJsonValue(it) } == SessionStatus.AWAITING_USER) {
            _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            return
        }

        if (nextStep.isKybStep) {
            navigateToKybStep(nextStep)
        } else {
            completeKyb(response)
        }
    }

    private fun navigateToKybStep(step: SessionCurrentStep) {
        // The step is recorded and listeners are notified even for a non-KYB step, which then
        // falls through to completion.
        currentApiStep = step
        // Notify listeners of the step change.
        onStepChanged?.invoke(step)
        when (step) {
            SessionCurrentStep.KYB_REGISTRY -> _currentScreen.value = KybScreen.SEARCH
            SessionCurrentStep.KYB_DOCUMENTS -> _currentScreen.value = KybScreen.DOCUMENTS
            SessionCurrentStep.KYB_KEY_PEOPLE -> _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            SessionCurrentStep.KYB_COMPANY_AML -> _currentScreen.value = KybScreen.PROCESSING
            else -> completeKyb(step)
        }
    }

    private fun completeKyb(step: SessionCurrentStep) {
        SdkLogger.i("[KybCoordinator] KYB flow complete, next step: ${step.value}")
        // With no `onComplete` set, only the log entry is produced.
        onComplete?.invoke(step)
    }

    private fun completeKyb(response: NextStepResponse) {
        SdkLogger.i("[KybCoordinator] KYB flow complete, next step: ${response.nextStepEnum.value}")
        // `onResponse` receives the full response; the `onComplete` fallback receives only the
        // next step.
        val cb = onResponse
        if (cb != null) {
            cb.invoke(response)
        } else {
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    // --- Helpers ---

    /**
     * Get the country codes the API accepts for company search, read from the
     * session step data. Empty when no session step data is available.
     */
    fun getAcceptedCountries(): List<String> {
        // Falls back to `DiditSdk`'s data, whereas `getRequiredDocumentGroups` reads only the
        // local copy.
        val data = _sessionData.value ?: DiditSdk.sessionStepData
        return data?.kybAcceptedCountries ?: emptyList()
    }

    fun getRequiredDocumentGroups(): List<String> {
        val data = _sessionData.value
        return data?.kybRequiredDocumentGroups ?: emptyList()
    }

    internal fun getSessionStepData(): SessionStepData? {
        return _sessionData.value ?: DiditSdk.sessionStepData
    }

    private fun getSessionToken(): String {
        // Every API call reads the token here at call time, so a token change on `DiditSdk`
        // applies to the next request.
        return DiditSdk.sessionToken ?: ""
    }
}

/*
 * Runs an identity verification session for a host app through a single shared object. initialize
 * wires up the API client, the verification service and geolocation once. Either startVerification
 * overload then stores the configuration and callback, resets tracking and theme state, and moves
 * the state flow on: the token overload sets Loading and loads the session step, while the
 * workflow overload first creates a session. launchVerificationUI opens the verification activity
 * only in Ready, and completeVerification clears the shared token, step data and country, then
 * hands the result to the stored callback once and drops it.
 */
package me.didit.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonParser
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.VerificationApiService
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

object DiditSdk {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling launches, and
     * Dispatchers.Main runs every launched block, with its state writes and callbacks, on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Only the application context is kept, not the caller's activity or context, so a finished
     * activity is not held by this long-lived object.
     */
    internal var applicationContext: Context? = null
        private set

    /**
     * Internal so other SDK classes can push states; outside callers only see the read-only state
     * view below.
     */
    internal val _state = MutableStateFlow<DiditSdkState>(DiditSdkState.Idle)

    val state: StateFlow<DiditSdkState> = _state.asStateFlow()

    /**
     * Set directly by the token overload, or replaced by the token a created session returns;
     * completeVerification clears it.
     */
    var sessionToken: String? = null
        private set

    private var _sessionStepData: SessionStepData? = null

    internal val sessionStepData: SessionStepData?
        get() = _sessionStepData

    /**
     * Cleared on every completion so a country chosen in one session does not carry into the next.
     */
    internal var selectedDocumentCountry: String? = null

    private var _configuration: Configuration? = null

    val configuration: Configuration?
        get() = _configuration

    /**
     * Held from a start call until completeVerification invokes it and sets it to null, so each
     * stored callback receives at most one result.
     */
    private var onComplete: ((VerificationResult) -> Unit)? = null

    internal var apiService: VerificationApiService? = null
        private set

    val isInitialized: Boolean get() = initialized

    /**
     * Only ever set to true, so a second initialize call is ignored for the life of the process.
     */
    private var initialized = false

    /**
     * Runs on every start. It sets the logging flag first, so the log lines later in this method
     * already follow the new setting.
     */
    private fun applyConfiguration() {
        val config = _configuration ?: return

        SdkLogger.isEnabled = config.loggingEnabled

        config.fontFamily?.let { fontName ->
            try {
                val context = applicationContext
                if (context != null) {
                    // The font is looked up by name among the host app's "font" resources, so the
                    // name must match a resource file name without its extension.
                    val resourceId = context.resources.getIdentifier(
                        fontName,
                        "font",
                        context.packageName
                    )
                    // getIdentifier returns 0 when no such resource exists; the name is then only
                    // logged and the current typography stays.
                    if (resourceId != 0) {
                        val fontFamily = FontFamily(
                            Font(resourceId, FontWeight.Normal)
                        )
                        DiditTypography.setFontFamily(fontFamily)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "Custom font applied: $fontName")
                        }
                    } else {
                        if (SdkLogger.isEnabled) {
                            Log.w("DiditSDK", "Font resource not found: $fontName")
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "Failed to apply custom font: ${e.message}")
                }
            }
        } ?: run {
            // With no font configured, the typography is reset so a custom font from an earlier
            // session does not persist.
            DiditTypography.resetFont()
        }

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "Configuration applied: logging=${config.loggingEnabled}, font=${config.fontFamily ?: "default"}")
        }
    }

    /**
     * The ApiClient must be initialized before createService is called, and initialized is set
     * last, after every dependency exists.
     */
    fun initialize(context: Context) {
        if (initialized) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "DiditSdk already initialized")
            }
            return
        }

        applicationContext = context.applicationContext
        ApiClient.initialize(context.applicationContext)
        apiService = ApiClient.createService(VerificationApiService::class.java)
        GeolocationManager.initialize(context.applicationContext)
        initialized = true

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "DiditSdk initialized")
        }
    }

    /**
     * ensureInitialized runs before any state is touched, so an uninitialized call reports
     * NotInitialized through onResult and leaves state and configuration unchanged.
     */
    fun startVerification(
        token: String,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        if (!ensureInitialized(onResult)) return

        // A null configuration falls back to Configuration.DEFAULT, and applyConfiguration then
        // resets the font and sets logging from those defaults.
        _configuration = configuration ?: Configuration.DEFAULT
        onComplete = onResult
        applyConfiguration()

        FeatureTrackingState.reset()
        ThemeManager.reset()

        sessionToken = token

        ApiClient.setSessionToken(token)

        scope.launch(block = DiditSdkStartVerificationSetTokenAndDetectCountry(token))

        // launch on Dispatchers.Main queues its block instead of running it inline, so Loading is
        // published before the launched fetch starts when this is called on the main thread.
        _state.value = DiditSdkState.Loading

        fetchSessionStep()
    }

    /**
     * No token exists yet on this path; sessionToken is only set once createSessionAndStart gets a
     * successful response.
     */
    fun startVerification(
        workflowId: String,
        vendorData: String? = null,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        if (!ensureInitialized(onResult)) return

        _configuration = configuration ?: Configuration.DEFAULT
        onComplete = onResult
        applyConfiguration()

        FeatureTrackingState.reset()
        ThemeManager.reset()

        scope.launch(block = DiditSdkStartVerificationDetectCountry())

        _state.value = DiditSdkState.CreatingSession

        createSessionAndStart(workflowId, vendorData)
    }

    private fun createSessionAndStart(
        workflowId: String,
        vendorData: String?
    ) {
        // Every failure below ends in handleError. The two missing-dependency checks pass no
        // error, so they set the Error state but do not invoke the callback.
        scope.launch {
            try {
                val ctx = applicationContext
                if (ctx == null) {
                    handleError("Application context not available")
                    return@launch
                }

                val deviceIdHeader = DeviceIdentifier.getDeviceId(ctx)

                // The configured language wins; otherwise the device locale picks one, and the
                // same code is sent in the creation payload.
                val languageCode = _configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                val payload = SessionCreationPayload(
                    vendorData = vendorData,
                    language = languageCode,
                    fingerprintV2 = DeviceIdentifier.makePayload(ctx)
                )

                val sessionUrl = ApiConfig.url(ApiConfig.Endpoints.workflowSession(workflowId))

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[createSession] POST $sessionUrl")
                }
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[createSession] Payload: lang=$languageCode, vendorData=$vendorData")
                }

                val apiService = this@DiditSdk.apiService
                if (apiService == null) {
                    handleError("API service not available")
                    return@launch
                }

                val response = apiService.createSession(
                    url = sessionUrl,
                    deviceId = deviceIdHeader,
                    request = payload
                )

                if (response.isSuccessful) {
                    val session = response.body()
                    if (session != null) {
                        // Final statuses after which a session that may not be retried is blocked
                        val retryBlockedStatuses = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
                        // canRetry must be exactly false, so a null canRetry never blocks. For
                        // example, canRetry=false with status "Expired" blocks, while
                        // canRetry=false with status "Approved" does not.
                        val isBlocked = session.canRetry == false && retryBlockedStatuses.contains(session.status)
                        if (isBlocked) {
                            if (SdkLogger.isEnabled) {
                                Log.w("DiditSDK", "[createSession] User is retry-blocked (status: ${session.status}, attempts: ${session.retryAttemptsUsed}/${session.maxRetryAttempts})")
                            }
                            // completeVerification right after this sets the state back to Idle,
                            // so observers see Error only briefly before Idle and the RetryBlocked
                            // result.
                            _state.value = DiditSdkState.Error("Maximum verification attempts reached")
                            completeVerification(
                                VerificationResult.Failed(
                                    VerificationError.RetryBlocked,
                                    SessionData(
                                        sessionId = session.sessionId,
                                        status = VerificationStatus.DECLINED
                                    )
                                )
                            )
                            return@launch
                        }

                        // The token from the created session replaces any previous one, both here
                        // and in the ApiClient, before the step is read or fetched.
                        sessionToken = session.sessionToken
                        ApiClient.setSessionToken(session.sessionToken)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[createSession] Success - session: ${session.sessionId}")
                        }

                        // When the creation response already carries the step, the state goes
                        // straight to Ready without a second request; otherwise the step is
                        // fetched as in the token path.
                        val sessionStep = session.sessionStep
                        if (sessionStep != null) {
                            _sessionStepData = SessionStepData.from(sessionStep)

                            _sessionStepData?.whiteLabel?.let { whiteLabel ->
                                if (SdkLogger.isEnabled) {
                                    Log.d("DiditSDK", "Applying white label (optimized): isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                                }
                                ThemeManager.applyWhiteLabel(whiteLabel)
                            }

                            _state.value = DiditSdkState.Ready

                            if (SdkLogger.isEnabled) {
                                Log.i("DiditSDK", "Session step loaded (optimized): ${_sessionStepData?.currentStep}")
                            }
                        } else {
                            _state.value = DiditSdkState.Loading
                            fetchSessionStep()
                        }
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    val statusCode = response.code()
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[createSession] Failed with status $statusCode - Response: $errorBody")
                    }

                    // The error message is taken from the first of "detail", "message" or "error"
                    // present in a JSON object body. For a 400 response with {"detail":"Invalid
                    // workflow"}, the user sees "Invalid workflow"; a non-JSON body falls through
                    // to the generic text with the status code and raw body.
                    val errorMessage = try {
                        val json = JsonParser.parseString(errorBody).asJsonObject
                        json.get("detail")?.asString
                            ?: json.get("message")?.asString
                            ?: json.get("error")?.asString
                    } catch (e: Exception) {
                        null
                    }

                    handleError(errorMessage ?: "Failed to create session ($statusCode): $errorBody", error = VerificationError.NetworkError)
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "Failed to create session: ${e.message}")
                }
                handleError(e.message ?: "Network error", error = VerificationError.NetworkError)
            }
        }
    }

    /**
     * In any state other than Ready the call only logs and returns, so the caller gets no signal
     * besides the state flow.
     */
    fun launchVerificationUI(activity: Activity) {
        if (_state.value != DiditSdkState.Ready) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "Cannot launch UI - SDK not ready (state: ${_state.value})")
            }
            return
        }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "Launching verification UI")
        }

        val intent = Intent(activity, VerificationActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Works in any state. Without loaded step data the result carries null session data; otherwise
     * the step's display status is mapped through VerificationStatus.fromRawValue.
     */
    fun cancelVerification() {
        val sessionData = _sessionStepData?.let {
            SessionData(
                sessionId = it.sessionId,
                status = VerificationStatus.fromRawValue(it.status.displayText)
            )
        }
        completeVerification(VerificationResult.Cancelled(sessionData))
    }

    /**
     * Only leaves Error; it has no effect in every other state.
     */
    fun dismissError() {
        if (_state.value is DiditSdkState.Error) {
            _state.value = DiditSdkState.Idle
        }
    }

    /**
     * All shared session fields are cleared and the state is set to Idle before the callback runs,
     * so the callback already sees the reset state.
     */
    internal fun completeVerification(result: VerificationResult) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "Verification completed: $result")
        }
        _state.value = DiditSdkState.Idle
        sessionToken = null
        _sessionStepData = null
        selectedDocumentCountry = null
        ApiClient.setSessionToken(null)
        FeatureTrackingState.reset()
        onComplete?.invoke(result)
        onComplete = null
    }

    /**
     * Keeps the part before the first dash: "pt-BR" gives "pt", and "en" stays "en".
     */
    internal val baseLanguageCode: String
        get() {
            val fullCode = languageCode
            val dashIndex = fullCode.indexOf("-")
            return if (dashIndex != -1) fullCode.substring(0, dashIndex) else fullCode
        }

    internal val languageCode: String
        get() = _configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code

    fun getMessage(): String = "Hello from Didit SDK v1.0"

    /**
     * With an error, completeVerification runs first, setting Idle and invoking the callback, and
     * the Error state is set afterwards, so the final state is Error with this message.
     */
    internal fun handleError(message: String, error: VerificationError? = null) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", message)
        }
        error?.let { completeVerification(VerificationResult.Failed(it, null)) }
        _state.value = DiditSdkState.Error(message)
    }

    fun getSessionId(): String? {
        return _sessionStepData?.sessionId
    }

    /**
     * Builds the Locale from the same code as languageCode. "pt-BR" splits into Locale("pt",
     * "BR"), a code without a dash becomes a language-only Locale, and parts after the second are
     * ignored.
     */
    internal val sdkLocale: Locale
        get() {
            val code = _configuration?.languageLocale?.code
                ?: SupportedLanguage.fromDeviceLocale().code
            if (code.contains("-")) {
                val parts = code.split("-")
                return Locale(parts[0], parts[1])
            }
            return Locale(code)
        }

    private fun fetchSessionStep() {
        scope.launch(block = DiditSdkFetchSessionStepLoadAndApply())
    }

    /**
     * The failure goes straight to the given callback, because onComplete has not been stored yet
     * at this point.
     */
    private fun ensureInitialized(onResult: (VerificationResult) -> Unit): Boolean {
        if (!initialized) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "DiditSdk not initialized. Call DiditSdk.initialize() first.")
            }
            onResult(VerificationResult.Failed(VerificationError.NotInitialized, null))
            return false
        }
        return true
    }

    /**
     * Replaces the step data in place. A step without white-label data leaves the theme applied
     * earlier in the session unchanged.
     */
    internal fun updateSessionStepData(data: SessionStepData) {
        _sessionStepData = data

        data.whiteLabel?.let { whiteLabel ->
            ThemeManager.applyWhiteLabel(whiteLabel)
        }

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "Session step data updated: step=${data.currentStep}, status=${data.status}")
        }
    }

}

/*
 * Drives the phone verification step: it holds the number, country, channel, OTP, countdown and
 * error state as StateFlows, and it sends and checks codes through the backend. start() seeds this
 * state from DiditSdk session data, an asynchronous geo lookup and any saved resend timestamp.
 * Callers then use updatePhoneNumber, selectCountry and selectChannel, followed by sendCode and
 * verifyCode. Network requests run on the IO dispatcher inside coroutines on a main-dispatcher
 * scope, and their results go to onResponse when it is set and to onComplete otherwise. Failed
 * posts may go through StepRecovery, which can move the flow to a later step instead of showing an
 * error.
 */
package me.didit.sdk.features.phone

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Coordinator for phone number verification flow.
 */
class PhoneCoordinator {

    private val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()
    private val _countryCallingCode = MutableStateFlow("1")
    val countryCallingCode: StateFlow<String> = _countryCallingCode.asStateFlow()
    private val _countryAlpha2Code = MutableStateFlow("US")
    val countryAlpha2Code: StateFlow<String> = _countryAlpha2Code.asStateFlow()
    /**
     * Internal and mutable, so module code can set the channel directly; updateAvailableChannels
     * overwrites it whenever the country or the allowed channels change.
     */
    internal val _selectedChannel = MutableStateFlow(PhoneChannel.SMS)
    val selectedChannel = _selectedChannel.asStateFlow()
    private val _availableChannels = MutableStateFlow<List<PhoneChannel>>(listOf(PhoneChannel.SMS))
    val availableChannels: StateFlow<List<PhoneChannel>> = _availableChannels.asStateFlow()
    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()
    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()
    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()
    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()
    private val _canResend = MutableStateFlow(true)
    val canResend: StateFlow<Boolean> = _canResend.asStateFlow()
    /** True once the phone number has been pre-filled from session data. */
    private val _isPhonePreFilled = MutableStateFlow(false)
    val isPhonePreFilled: StateFlow<Boolean> = _isPhonePreFilled.asStateFlow()
    /**
     * Set by selectCountry; once it is true, the geo lookup in start() no longer changes the
     * country.
     */
    private var userSelectedCountry = false

    /**
     * startCountdownTimer cancels any previous job before launching a new one, so one countdown
     * loop decrements at a time.
     */
    private var countdownJob: Job? = null
    /**
     * The SupervisorJob keeps one failing child from cancelling the others, and state updates
     * outside the withContext blocks run on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Called only when onResponse is null, except after step recovery, where handlePostFailure
     * calls it directly.
     */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /** Advanced callback: full response instead of just next step. */
    internal var onResponse: ((NextStepResponse) -> Unit)? = null

    /**
     * Computed on each read from the current number and calling code; it is not observable.
     */
    val isValidPhone: Boolean
        get() = PhoneValidator.validate(_phoneNumber.value, _countryCallingCode.value)

    fun formattedCountdown(): String {
        // For example, 75 seconds gives minutes 1 and seconds 15, formatted as "01:15".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    fun formatPhoneForDisplay(): String =
        PhoneValidator.formatForDisplay(_phoneNumber.value, _countryCallingCode.value)

    fun start() {
        val sessionData = DiditSdk.sessionStepData
        val allowedChannels = sessionData?.phoneAllowedChannels

        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[PhoneCoordinator] start() - sessionData: ${sessionData != null}, phoneAllowedChannels: ${allowedChannels != null}, countryCount: ${allowedChannels?.countryCount ?: 0}")
        }

        // Detect the country from a geo lookup off the main thread, unless the user already chose one
        scope.launch {
            // The lookup runs on IO; a null result leaves the default US country and calling code
            // "1".
            val geoCode = withContext(Dispatchers.IO, PhoneCoordinatorDetectGeoCountry())
            // The empty-number check keeps the geo result from replacing the country of a
            // pre-filled or typed number.
            if (geoCode != null && !userSelectedCountry && _phoneNumber.value.isEmpty()) {
                val alpha2 = geoCode.uppercase()
                // With no allowed-channel config, every country counts as allowed.
                val isAllowed = allowedChannels?.isCountryAllowed(alpha2) ?: true
                if (isAllowed) {
                    applyCountry(alpha2, allowedChannels)
                }
            }
        }

        // Pre-fill phone number from session data
        val prefillPhone = sessionData?.phoneNumber
        // Prefill runs synchronously, before updateAvailableChannels and restoreCountdown, so both
        // see the parsed country.
        if (!prefillPhone.isNullOrEmpty()) {
            parsePrefilledPhone(prefillPhone, allowedChannels)
        }

        // Runs even after a successful prefill; this covers the cases with no prefill or an
        // unparseable one.
        updateAvailableChannels(allowedChannels)
        // Resumes a resend countdown left from an earlier send, using the persisted timestamp.
        restoreCountdown()
    }

    fun cleanup() {
        // Cancels only the countdown; coroutines launched on scope for sending or verifying keep
        // running.
        countdownJob?.cancel()
    }

    fun updatePhoneNumber(phone: String) {
        _phoneNumber.value = phone
        // Typing clears any error that is shown.
        _errorMessage.value = null
    }

    fun selectChannel(channel: PhoneChannel) {
        _selectedChannel.value = channel
    }

    fun selectCountry(alpha2: String) {
        // Records the choice so that a geo result arriving later cannot override it.
        userSelectedCountry = true
        val sessionData = DiditSdk.sessionStepData
        applyCountry(alpha2, sessionData?.phoneAllowedChannels)
    }

    private fun applyCountry(alpha2: String, allowedChannels: PhoneAllowedChannels?) {
        _countryAlpha2Code.value = alpha2
        // A country with no known calling code falls back to "1".
        val dialCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
        _countryCallingCode.value = dialCode
        updateAvailableChannels(allowedChannels)
    }

    fun sendCode(isResend: Boolean = false) {
        // Ignores an empty number and taps made while a send is already in flight; isValidPhone is
        // not consulted here.
        if (_phoneNumber.value.isEmpty() || _isSendingCode.value) return

        scope.launch {
            _isSendingCode.value = true
            _errorMessage.value = null

            EventService.buttonClicked(
                if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.PHONE_ENTER_CODE,
                if (isResend) "Resend" else "Send code",
            )

            // A missing token ends the attempt with an error and resets the sending flag.
            val token = ApiClient.getSessionToken() ?: run {
                _errorMessage.value = "Session expired"
                _isSendingCode.value = false
                return@launch
            }

            val context = DiditSdk.applicationContext ?: return@launch
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val languageCode = DiditSdk.languageCode
            val formattedPhone = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            // Runs the send request on IO and folds its Result. On success it either opens OTP
            // entry or, when no code was sent but a next step is given, treats the number as
            // already verified.
            withContext(
                Dispatchers.IO,
                PhoneCoordinatorSendCodeRequest(token, formattedPhone, languageCode, this@PhoneCoordinator, deviceId)
            ).fold(
                onSuccess = { response ->
                    val nextStep = response.nextStep

                    if (response.isCodeSent) {
                        // The server may set the code length, defaulting to 6; verifyCode accepts
                        // only codes of exactly this length.
                        _codeSize.value = response.codeSize ?: 6
                        _showOTPInput.value = true
                        startCountdownTimer()
                        // Persisted so restoreCountdown can resume the timer; for example, a new
                        // start() 20 seconds after a send counts down from 40.
                        saveCountdownTimestamp()
                        if (SdkLogger.isEnabled()) {
                            Log.i("DiditSDK", "[PhoneCoordinator] Code sent via ${_selectedChannel.value.displayName}, codeSize=${_codeSize.value}")
                        }
                    } else if (nextStep != null) {
                        // Phone already verified
                        val enumValue = SessionCurrentStep.from(nextStep)
                        if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Already verified, next step: $enumValue")
                        // When onResponse is set, its call yields Unit, so the elvis never reaches
                        // onComplete. Only when onResponse is null does onComplete get the parsed
                        // step. A missing valid flag defaults to true.
                        onResponse?.invoke(NextStepResponse(response.valid ?: true, nextStep, response.status)) ?: onComplete?.invoke(enumValue)
                    }
                },
                onFailure = { error ->
                    handlePostFailure(error, "phone_verify")
                }
            )

            // Reset after either branch of the fold.
            _isSendingCode.value = false
        }
    }

    fun resendCode() = sendCode(isResend = true)

    fun verifyCode(code: String) {
        // A code of the wrong length is dropped silently, for example 5 digits when codeSize is 6.
        // So is a second tap while a verification is running.
        if (code.length != _codeSize.value || _isVerifyingCode.value) return

        scope.launch {
            _isVerifyingCode.value = true
            _errorMessage.value = null

            EventService.buttonClicked(
                SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.PHONE_VERIFY_CODE,
                "Verify",
            )

            val token = ApiClient.getSessionToken() ?: run {
                _errorMessage.value = "Session expired"
                _isVerifyingCode.value = false
                return@launch
            }

            val context = DiditSdk.applicationContext ?: return@launch
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val languageCode = DiditSdk.languageCode
            val formattedPhone = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            // On success, the persisted timestamp is cleared and the countdown stopped before the
            // handoff, so a later start() will not resume an old timer. Failures are handled only
            // while the OTP input is still shown; after goBackToInput they are dropped.
            withContext(
                Dispatchers.IO,
                PhoneCoordinatorVerifyCodeRequest(token, formattedPhone, code, languageCode, deviceId)
            ).fold(
                onSuccess = { response ->
                    val currentStep = response.nextStepEnum

                    if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Code verified, next step: $currentStep")
                    clearCountdownTimestamp()
                    countdownJob?.cancel()
                    onResponse?.invoke(response) ?: onComplete?.invoke(currentStep)
                },
                onFailure = { error ->
                    if (_showOTPInput.value) {
                        handlePostFailure(error, "phone_verify_check")
                    }
                }
            )

            _isVerifyingCode.value = false
        }
    }

    fun goBackToInput() {
        // Hides OTP entry but leaves the countdown running, so resending stays throttled.
        _showOTPInput.value = false
        _errorMessage.value = null
    }

    fun dismissError() {
        _errorMessage.value = null
    }

    //region Private

    private fun parsePrefilledPhone(phone: String, allowedChannels: PhoneAllowedChannels?) {
        // Only numbers starting with "+" are parsed; any other number is left out of the fields.
        if (!phone.startsWith("+")) return

        val digits = phone.substring(1)
        // Tries calling-code prefixes of length 1, 2 and then 3, and takes the first one
        // CountryUtils maps to a country, so shorter codes win. For "+4412345", "4" is tried
        // first, and "44" is tried only if "4" has no country. The break keeps at least one
        // national digit, so "+12" stops after i=1.
        for (i in 1..3) {
            if (digits.length <= i) break
            val ccCandidate = digits.substring(0, i)
            val nationalPart = digits.substring(i)
            val alpha2 = CountryUtils.callingCodeToAlpha2(ccCandidate)
            if (alpha2 != null) {
                _countryCallingCode.value = ccCandidate
                _countryAlpha2Code.value = alpha2
                _phoneNumber.value = nationalPart
                _isPhonePreFilled.value = true
                updateAvailableChannels(allowedChannels)
                if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[PhoneCoordinator] Pre-filled phone: +$ccCandidate $nationalPart")
                return
            }
        }
    }

    private fun updateAvailableChannels(allowedChannels: PhoneAllowedChannels?) {
        if (allowedChannels != null) {
            // Both the channel list and the default channel come from the session config for the
            // current country.
            _availableChannels.value = allowedChannels.channels(_countryAlpha2Code.value)
            _selectedChannel.value = allowedChannels.defaultChannel(_countryAlpha2Code.value)
        } else {
            // Without config, WhatsApp and SMS are both offered, with WhatsApp selected.
            _availableChannels.value = listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS)
            _selectedChannel.value = PhoneChannel.WHATSAPP
        }

        // Ensure default channel is in available list
        if (_selectedChannel.value !in _availableChannels.value) {
            // If the default is not offered, the first available channel is used instead. An empty
            // list falls back to SMS even though SMS is then not in the list.
            _selectedChannel.value = _availableChannels.value.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    private fun restoreCountdown() {
        try {
            val context = DiditSdk.applicationContext ?: return
            // Uses the same private prefs file and key as the save and clear helpers; exceptions
            // are swallowed, so start() continues when restoring fails.
            val prefs = context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
            val savedAt = prefs.getLong(PREFS_KEY_LAST_SEND_TIME, 0)
            if (savedAt <= 0) return

            val elapsed = ((System.currentTimeMillis() - savedAt) / 1000).toInt()
            // For a send saved 25 s ago, elapsed is 25 and remaining is 35, so the timer starts at
            // 35. At 60 s or more no timer starts and canResend keeps its current value.
            val remaining = RESEND_DURATION - elapsed
            if (remaining > 0) {
                startCountdownTimer(remaining)
            }
        } catch (_: Exception) {}
    }

    private fun saveCountdownTimestamp() {
        try {
            val context = DiditSdk.applicationContext ?: return
            // apply() writes asynchronously and any exception is swallowed.
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit()
                .putLong(PREFS_KEY_LAST_SEND_TIME, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    private fun clearCountdownTimestamp() {
        try {
            val context = DiditSdk.applicationContext ?: return
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit()
                .remove(PREFS_KEY_LAST_SEND_TIME)
                .apply()
        } catch (_: Exception) {}
    }

    private fun startCountdownTimer(startValue: Int = RESEND_DURATION) {
        // Both values are set before the job launches, so canResend turns false immediately.
        _countdown.value = startValue
        _canResend.value = false

        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Decrements once per second, so from 60 it reaches 0 after about 60 s and then
            // enables resend. Cancelling the job leaves canResend false.
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value = _countdown.value - 1
            }
            _canResend.value = true
        }
    }

    private fun handleError(error: Throwable) {
        val context = DiditSdk.applicationContext
        // Forbidden ApiExceptions map to the localized session-expired text, and other
        // ApiExceptions show their own message, which may be null. Any other error uses its
        // message, then the localized unknown-error string, then a literal.
        _errorMessage.value = when (error) {
            is ApiException -> {
                if (error.isForbidden) {
                    context?.getString(R.string.verification_error_session_expired)
                        ?: "Session expired"
                } else error.message
            }
            else -> error.message ?: context?.getString(R.string.error_unknown) ?: "Unknown error"
        }
    }

    private suspend fun handlePostFailure(error: Throwable, method: String) {
        // Only errors that StepRecovery flags for recovery get past this point; all others are
        // shown directly.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }

        // Suspends until the current step has been fetched; method names the call that failed.
        val recovered = StepRecovery.refreshCurrentStepUntilSuccess(method)

        // If the session is still on a phone step, the original failure stands and is shown.
        if (recovered.currentStep == SessionCurrentStep.PHONE ||
            recovered.currentStep == SessionCurrentStep.PHONE_VERIFICATION
        ) {
            handleError(error)
            return
        }

        clearCountdownTimestamp()
        countdownJob?.cancel()
        // The session has moved on, so the stale timer is cleared and onComplete gets the new
        // step, bypassing onResponse.
        onComplete?.invoke(recovered.currentStep)
    }

    //endregion

    companion object {
        /**
         * Resend wait in seconds, used both for new timers and for the restore arithmetic.
         */
        private const val RESEND_DURATION = 60
        private const val PREFS_KEY_LAST_SEND_TIME = "lastSendPhoneCodeAt"
    }

}

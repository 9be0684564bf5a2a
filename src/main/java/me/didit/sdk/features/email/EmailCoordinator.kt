/*
 * Runs an email verification step as a set of state flows that observers read. start() may prefill
 * the address from session step data. sendCode posts on the IO dispatcher and, on success, either
 * shows OTP input with a 60-second resend countdown or passes the next step straight on.
 * verifyCode posts the code and reports the next step through onResponse when it is set, otherwise
 * through onComplete. Failed posts go to handlePostFailure, which either shows a mapped message in
 * errorMessage or leaves for the session's refreshed current step.
 */
package me.didit.sdk.features.email

import android.util.Log
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Email Coordinator
 *
 * Manages email verification flow including:
 * - Email input with pre-fill from session
 * - Sending verification code
 * - OTP verification with dynamic code size
 * - Countdown timer for resend
 * - Already-verified detection (returns next step)
 */
class EmailCoordinator {
    
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()
    
    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()
    
    /**
     * verifyCode rejects any code whose length differs from this value. A send response with a
     * null codeSize resets it to 6.
     */
    private val _codeSize = MutableStateFlow(6) // Default to 6, updated from API response
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()
    
    private val _isResendAllowed = MutableStateFlow(true)
    val isResendAllowed: StateFlow<Boolean> = _isResendAllowed.asStateFlow()
    
    private val _isEmailPreFilled = MutableStateFlow(false)
    val isEmailPreFilled: StateFlow<Boolean> = _isEmailPreFilled.asStateFlow()
    
    /**
     * Receives the next step when onResponse is null. handlePostFailure also calls it when a
     * refresh shows the session has left the email steps.
     */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    
    /**
     * When set, after a successful OTP verification this invokes the caller with the full response
     * **instead of** calling [onComplete].
     */
    internal var onResponse: ((NextStepResponse) -> Unit)? = null
    
    /**
     * Holds the single running countdown, so startCountdownTimer can cancel the previous one
     * before starting another.
     */
    private var countdownJob: Job? = null
    /**
     * Main dispatcher keeps flow updates on the main thread, and the SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    /**
     * On POST failure: refresh the current step; if still on email, show the error;
     * otherwise advance to the real current step.
     */
    private suspend fun handlePostFailure(error: Throwable, source: String) {
        // Errors that StepRecovery declines to recover from are shown at once, with no step
        // refresh.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }
        // The refreshed session's current step decides the outcome: while it is still EMAIL or
        // EMAIL_VERIFICATION the error stays on this screen.
        val step = StepRecovery.refreshCurrentStepUntilSuccess(source).currentStep
        if (step == SessionCurrentStep.EMAIL || step == SessionCurrentStep.EMAIL_VERIFICATION) {
            handleError(error)
            return
        }
        // Stops the resend timer so it no longer ticks after control moves to another step.
        countdownJob?.cancel()
        onComplete?.invoke(step)
    }
    
    /**
     * Initialize with pre-filled email from session data.
     */
    fun start() {
        // Check for pre-filled email
        DiditSdk.sessionStepData?.email?.let { preFilledEmail ->
            if (preFilledEmail.isNotEmpty() && preFilledEmail.length > 4) {
                // Only addresses longer than four characters are taken, so a prefilled "a@bc" is
                // ignored and the field stays empty.
                _email.value = preFilledEmail
                _isEmailPreFilled.value = true
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[EmailCoordinator] Pre-filled email from session")
                }
            }
        }
    }
    
    /**
     * Update email input
     */
    fun updateEmail(email: String) {
        _email.value = email
        // Editing the address clears any error left from an earlier request.
        _errorMessage.value = null
    }
    
    /**
     * Validate email format
     */
    fun isValidEmail(): Boolean {
        val emailPattern = Pattern.compile(
            "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
        )
        return emailPattern.matcher(_email.value).matches()
    }
    
    /**
     * Send verification code to email.
     * Emits a button-click event before the API call.
     */
    fun sendCode(isResend: Boolean = false) {
        // Ignores the call when the address is empty or a request is already loading.
        if (_email.value.isEmpty() || _isLoading.value) return
        
        scope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            // Emit send button event
            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_ENTER_CODE,
                action = if (isResend) "Resend" else "Send code"
            )
            
            // Without a session token nothing is sent; the error is shown and loading is cleared.
            val sessionToken = ApiClient.sessionToken ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }
            val context = DiditSdk.applicationContext ?: return@launch
            val fingerprint = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.languageCode
            // Runs the send request on the IO dispatcher and yields a Result whose success value
            // carries isCodeSent, codeSize, nextStep, valid and status.
            val result = withContext(
                Dispatchers.IO,
                EmailCoordinatorSendCodeRequest(sessionToken, this@EmailCoordinator, langCode, fingerprint)
            )
            result.onSuccess { response ->
                if (response.isCodeSent) {
                    // Code sent: update code size and show OTP input
                    _codeSize.value = response.codeSize ?: 6
                    _showOTPInput.value = true
                    // Starts the 60-second countdown, which keeps isResendAllowed false until it
                    // reaches zero.
                    startCountdownTimer()
                    
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[EmailCoordinator] Code sent, codeSize=${_codeSize.value}")
                    }
                } else {
                    // Already verified - navigate to next step
                    response.nextStep?.let { step ->
                        val currentStep = SessionCurrentStep.from(step)
                        if (SdkLogger.isEnabled()) {
                            Log.i("DiditSDK", "[EmailCoordinator] Already verified, next step: $currentStep")
                        }
                        // invoke on a non-null onResponse returns Unit, so the elvis reaches
                        // onComplete only when onResponse is null. A missing valid defaults to
                        // true.
                        onResponse?.invoke(NextStepResponse(response.valid ?: true, step, response.status)) ?: onComplete?.invoke(currentStep)
                    }
                }
            }
            // onFailure is inline, so the suspending recovery finishes before loading is cleared
            // below.
            result.onFailure { error -> handlePostFailure(error, "email_verify") }
            
            // Reached after success and failure alike, including after a recovery refresh has
            // suspended.
            _isLoading.value = false
        }
    }

    /**
     * Verify the OTP code.
     * Emits a button-click event before the API call.
     * Navigate to next step on success.
     */
    fun verifyCode(code: String) {
        // With codeSize 6, "12345" and "1234567" return here without a request. A second call
        // while loading is also ignored.
        if (code.length != _codeSize.value || _isLoading.value) return
        
        scope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            
            // Emit verify button event
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_VERIFY_CODE,
                action = "Verify"
            )
            
            val sessionToken = ApiClient.sessionToken ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }
            val context = DiditSdk.applicationContext ?: return@launch
            val fingerprint = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.languageCode
            val result = withContext(
                Dispatchers.IO,
                EmailCoordinatorVerifyCodeRequest(sessionToken, this@EmailCoordinator, code, langCode, fingerprint)
            )
            result.onSuccess { response ->
                val nextStep = response.nextStepEnum
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[EmailCoordinator] Code verified, next step: $nextStep")
                }
                // The countdown is cancelled before handing off so it stops updating once
                // verification succeeds.
                countdownJob?.cancel()
                val handler = onResponse
                // onResponse receives the full response, while onComplete gets only the parsed
                // step enum.
                if (handler != null) handler(response) else onComplete?.invoke(nextStep)
            }
            result.onFailure { error ->
                // Only recover while the OTP input is shown
                if (_showOTPInput.value) {
                    handlePostFailure(error, "email_verify_check")
                }
            }
            
            _isLoading.value = false
        }
    }
    
    /**
     * Resend verification code.
     */
    fun resendCode() {
        // Goes through the same guards as sendCode and differs only in the event's component and
        // action. isResendAllowed is not consulted here.
        sendCode(isResend = true)
    }
    
    /**
     * Go back to email input.
     */
    fun goBackToInput() {
        // Only hides the OTP input; the countdown and the entered address stay as they are.
        _showOTPInput.value = false
        _errorMessage.value = null
    }
    
    private fun startCountdownTimer(seconds: Int = 60) {
        _countdown.value = seconds
        _isResendAllowed.value = false
        
        countdownJob?.cancel()
        // Lowers the count by one each second, so starting from 60 it takes about 60 seconds
        // before resend is allowed again.
        countdownJob = scope.launch {
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value = _countdown.value - 1
            }
            _isResendAllowed.value = true
        }
    }
    
    private fun handleError(error: Throwable) {
        // Map API errors to localized messages
        val context = DiditSdk.applicationContext
        // Checks run in order: forbidden first, then substrings of the lowercased message, then
        // status 400. A 400 whose message holds "expired" gets the code-expired text, not
        // invalid-code. Each localized string falls back to English when there is no application
        // context.
        val message = when (error) {
            is ApiException -> {
                if (error.isForbidden) {
                    context?.getString(me.didit.sdk.R.string.verification_error_session_expired) ?: "Session expired"
                } else {
                    when {
                        error.message?.lowercase()?.contains("invalid") == true ->
                            context?.getString(me.didit.sdk.R.string.email_error_invalid) ?: "Invalid email"
                        error.message?.lowercase()?.contains("undeliverable") == true ->
                            context?.getString(me.didit.sdk.R.string.email_error_undeliverable) ?: "Email undeliverable"
                        error.message?.lowercase()?.contains("expired") == true ->
                            context?.getString(me.didit.sdk.R.string.email_error_code_expired) ?: "Code expired"
                        // Only reached when the message contains none of the three words above.
                        error.statusCode == 400 ->
                            context?.getString(me.didit.sdk.R.string.email_error_code_invalid) ?: "Invalid code"
                        else -> error.message
                    }
                }
            }
            else -> error.message ?: context?.getString(me.didit.sdk.R.string.error_unknown) ?: "Unknown error"
        }
        _errorMessage.value = message
    }
    
    /**
     * Clear the current error message.
     */
    fun dismissError() {
        _errorMessage.value = null
    }
    
    /**
     * Format countdown as MM:SS
     */
    fun formattedCountdown(): String {
        // With 75 seconds left this gives minutes 1 and seconds 15, shown as "01:15".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return String.format("%02d:%02d", minutes, seconds)
    }
    
    fun cleanup() {
        // Cancels only the countdown; requests already launched on the scope keep running.
        countdownJob?.cancel()
    }
}

package me.didit.sdk.core.network

import android.util.Log
import kotlinx.coroutines.delay
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Recovery path that keeps fetching the current session step until the backend
 * returns it, so the caller can advance with the authoritative `SessionStepData`.
 */
internal object StepRecovery {
    /**
     * Whether a failure warrants running recovery.
     * Recover on any non-`ApiException` (network, decode, etc.) or an
     * `ApiException` outside the 4xx range; 4xx client errors are not recovered.
     */
    fun shouldRecoverAfterPostFailure(error: Throwable): Boolean {
        // Errors without an HTTP status, such as network or parse failures, always recover.
        val api = error as? ApiException ?: return true
        // For example 503 or 302 recovers, while 404 does not.
        return api.statusCode !in 400..499
    }

    /**
     * Retry forever (5 s base + 2 s per attempt) until the backend returns the
     * current session step. Updates [DiditSdk.updateSessionStepData] on success
     * and returns the data.
     *
     * @param reason Human label for log lines.
     */
    suspend fun refreshCurrentStepUntilSuccess(reason: String?): SessionStepData {
        var attempt = 0
        while (true) {
            attempt++
            var lastError: Exception? = null
            try {
                val service = DiditSdk.apiService
                    ?: throw IllegalStateException("API service unavailable")
                val langCode = DiditSdk.languageCode
                val response = service.getSessionStep(langCode)
                if (response.isSuccessful) {
                    val raw = response.body()
                    // A successful response with no body counts as a failure and is retried.
                    if (raw != null) {
                        val data = SessionStepData.from(raw)
                        DiditSdk.updateSessionStepData(data)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[StepRecovery] Recovered current step=${data.currentStep.value}, reason=$reason, attempts=$attempt")
                        }
                        return data
                    }
                }
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[StepRecovery] current-step failed (${response.code()}) for $reason; retrying")
                }
            } catch (e: Exception) {
                // Every exception, including a missing service, is logged and retried; only a
                // returned step or cancellation from delay leaves the loop.
                lastError = e
            }
            if (lastError != null && SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[StepRecovery] current-step error for $reason: ${lastError.message}; retrying")
            }
            // Waits grow without limit: 7 s after attempt 1, 9 s after 2, 11 s after 3.
            delay(5_000L + 2_000L * attempt)
        }
    }
}

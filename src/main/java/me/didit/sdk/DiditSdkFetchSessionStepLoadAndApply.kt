/*
 * Fetches the current session step in the SDK's language, stores it, applies any white-label theme
 * it carries and sets the SDK state to Ready. Every failure path goes through DiditSdk.handleError
 * instead. Ready is set only after the data is stored and the theme applied.
 */
package me.didit.sdk

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.theme.ThemeManager

internal class DiditSdkFetchSessionStepLoadAndApply : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The configured locale wins. With no configuration or no locale set, the device
            // locale is used.
            val lang = DiditSdk.configuration?.languageLocale?.code
                ?: SupportedLanguage.fromDeviceLocale().code

            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "Fetching session step with lang=$lang")
            }

            // A null apiService makes the whole safe call null, which is treated below as the
            // service being unavailable.
            val response = DiditSdk.apiService?.getSessionStep(lang)
            if (response == null) {
                DiditSdk.handleError("API service not available")
                return
            }

            if (response.isSuccessful) {
                val raw = response.body()
                if (raw != null) {
                    // The white label below is read back from DiditSdk.sessionStepData after this
                    // update, not from raw.
                    DiditSdk.updateSessionStepData(SessionStepData.from(raw))

                    // Apply white label theme if provided
                    DiditSdk.sessionStepData?.whiteLabel?.let { wl ->
                        if (SdkLogger.isEnabled) {
                            Log.d("DiditSDK", "Applying white label: isActive=${wl.isActive}, appName=${wl.appName}")
                        }
                        ThemeManager.applyWhiteLabel(wl)
                    }

                    // Reached only on a successful, non-empty response.
                    DiditSdk._state.value = DiditSdkState.Ready

                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "Session step loaded: ${DiditSdk.sessionStepData?.currentStep}")
                    }
                } else {
                    DiditSdk.handleError("Empty response from server")
                }
            } else {
                // The error body is read before branching, even though the 403 branch does not use
                // it.
                val errorMsg = response.errorBody()?.string() ?: "Unknown error"
                when (response.code()) {
                    // A 403 maps to SessionExpired. Any other non-2xx status gives a generic error
                    // carrying its code and body; for example, a 500 becomes "API error (500): "
                    // followed by the body.
                    403 -> DiditSdk.handleError(
                        "Session expired",
                        VerificationError.SessionExpired,
                    )
                    else -> DiditSdk.handleError(
                        "API error (${response.code()}): $errorMsg",
                    )
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "Failed to fetch session step: ${e.message}")
            }
            // Any exception thrown in the try is reported as NetworkError, including one from the
            // network call or from SessionStepData.from. A null exception message is reported as
            // "Network error".
            DiditSdk.handleError(
                e.message ?: "Network error",
                VerificationError.NetworkError,
            )
        }
    }
}

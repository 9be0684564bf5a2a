/*
 * Checks an entered code with the phone verification API as a suspend function object, returning
 * the session's next step wrapped in a Result.
 */
package me.didit.sdk.features.phone

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.models.NextStepResponse

internal class PhoneCoordinatorVerifyCodeRequest(
    private val sessionToken: String,
    private val phoneE164: String,
    private val code: String,
    private val locale: String,
    private val deviceId: String,
) : suspend (CoroutineScope) -> Result<NextStepResponse> {
    override suspend fun invoke(scope: CoroutineScope): Result<NextStepResponse> {
        // Every input is fixed at construction, so each code attempt needs its own instance.
        return VerificationApi.phoneVerifyCheck(
            sessionToken = sessionToken,
            phoneNumber = phoneE164,
            code = code,
            locale = locale,
            deviceId = deviceId,
        )
    }
}

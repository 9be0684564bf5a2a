/*
 * Requests a phone verification code as a suspend function object, passing the session token,
 * E.164 number, locale and device id to the API and returning its Result.
 */
package me.didit.sdk.features.phone

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.PhoneVerifyResponse
import me.didit.sdk.core.network.VerificationApi

internal class PhoneCoordinatorSendCodeRequest(
    private val sessionToken: String,
    private val phoneE164: String,
    private val locale: String,
    private val coordinator: PhoneCoordinator,
    private val deviceId: String,
) : suspend (CoroutineScope) -> Result<PhoneVerifyResponse> {
    override suspend fun invoke(scope: CoroutineScope): Result<PhoneVerifyResponse> {
        // The preferred channel is read from the coordinator's selected-channel state at invoke
        // time, not at construction, so a channel change before the call still applies.
        return VerificationApi.phoneVerify(
            sessionToken = sessionToken,
            phoneNumber = phoneE164,
            locale = locale,
            preferredChannel = coordinator._selectedChannel.value.value,
            deviceId = deviceId,
        )
    }
}

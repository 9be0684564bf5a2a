package me.didit.sdk.features.phone

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.VerificationApi

internal class PhoneCoordinatorSendCodeResultClosure1x1(
    private val sessionToken: String,
    private val phoneE164: String,
    private val locale: String,
    private val coordinator: PhoneCoordinator,
    private val deviceId: String?,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> {
        return VerificationApi.phoneVerify(
            sessionToken = sessionToken,
            phoneE164 = phoneE164,
            locale = locale,
            channel = coordinator._selectedChannel.value.value,
            deviceId = deviceId,
        )
    }
}

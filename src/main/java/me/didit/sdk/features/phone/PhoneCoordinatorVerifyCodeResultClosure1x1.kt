package me.didit.sdk.features.phone

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.VerificationApi

internal class PhoneCoordinatorVerifyCodeResultClosure1x1(
    private val sessionToken: String,
    private val phoneE164: String,
    private val code: String,
    private val locale: String,
    private val deviceId: String?,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> {
        return VerificationApi.phoneVerifyCheck(
            sessionToken = sessionToken,
            phoneE164 = phoneE164,
            code = code,
            locale = locale,
            deviceId = deviceId,
        )
    }
}

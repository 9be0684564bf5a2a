package me.didit.sdk

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.utils.GeolocationManager

internal class DiditSdkStartVerificationClosure2 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GeolocationManager.detectCountry()
    }
}

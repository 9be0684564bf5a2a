/*
 * Sets the session token on GeolocationManager before running country detection, in that order.
 * The given scope is not used.
 */
package me.didit.sdk

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.utils.GeolocationManager

internal class DiditSdkStartVerificationSetTokenAndDetectCountry(private val token: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GeolocationManager.setSessionToken(token)
        GeolocationManager.detectCountry()
    }
}

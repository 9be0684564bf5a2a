/*
 * Runs country detection through GeolocationManager as a suspend step; the given scope is not
 * used.
 */
package me.didit.sdk

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.utils.GeolocationManager

internal class DiditSdkStartVerificationDetectCountry : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GeolocationManager.detectCountry()
    }
}

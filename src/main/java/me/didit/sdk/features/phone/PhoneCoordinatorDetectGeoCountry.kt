/*
 * Adapts the geolocation country lookup into a suspend function object; the scope argument is
 * ignored and the result may be null.
 */
package me.didit.sdk.features.phone

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.utils.GeolocationManager

internal class PhoneCoordinatorDetectGeoCountry : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return GeolocationManager.detectCountry()
    }
}

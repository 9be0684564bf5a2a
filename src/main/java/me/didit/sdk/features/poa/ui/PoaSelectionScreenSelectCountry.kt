/*
 * Function1 adapter that forwards each given Country, together with the selectedCountry state, to
 * setSelectedCountry.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

internal class PoaSelectionScreenSelectCountry(
    private val selectedCountry: MutableState<Country?>,
) : Function1<Country, Unit> {

    override fun invoke(country: Country) {
        setSelectedCountry(selectedCountry, country)
    }
}

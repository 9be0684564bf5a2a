/*
 * Stores the chosen country in shared state and replaces any earlier choice; the state can hold
 * null, but this callback never writes it.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

internal class DocumentSelectionScreenSelectCountry(
    private val selectedCountryState: androidx.compose.runtime.MutableState<Country?>
) : (Country) -> Unit {
    override fun invoke(country: Country) {
        selectedCountryState.value = country
    }

}

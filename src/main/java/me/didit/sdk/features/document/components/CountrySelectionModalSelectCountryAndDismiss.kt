package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

// Reports the chosen country, then closes the modal.
internal class CountrySelectionModalSelectCountryAndDismiss(
    private val onCountrySelected: (Country) -> Unit,
    private val onDismiss: () -> Unit
) : (Country) -> Unit {
    /**
     * The selection is reported before the sheet is dismissed.
     */
    override fun invoke(country: Country) {
        onCountrySelected(country)
        onDismiss()
    }
}

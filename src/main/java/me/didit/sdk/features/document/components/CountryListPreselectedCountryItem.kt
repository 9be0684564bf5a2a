package me.didit.sdk.features.document.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.models.Country

// List item for the preselected country.
internal fun CountryListPreselectedCountryItem(
    preselectedCountry: Country,
    onCountrySelected: (Country) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    CountryListItem(preselectedCountry, { onCountrySelected(preselectedCountry) })
}

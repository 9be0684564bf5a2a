package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

// Key of a country's list item.
internal object CountryListItemKey : (Country) -> Any {
    /**
     * LazyColumn keys must be unique, so a list may hold each country code only once.
     */
    override fun invoke(it: Country): Any = it.code
}

package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

class CountrySelectionModalCountryListInvokeInlinedItemsDefaultClosure1x1x3(
    private val contentType: (Country) -> Any?,
    private val items: List<Country>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

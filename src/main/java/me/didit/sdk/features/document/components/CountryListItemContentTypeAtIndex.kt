/*
 * Adapts a per-country content-type function to LazyColumn's index-based contentType via
 * items[index].
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

class CountryListItemContentTypeAtIndex(
    private val contentType: (Country) -> Any?,
    private val items: List<Country>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

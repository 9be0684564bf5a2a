/*
 * Adapts a per-country key function to LazyColumn's index-based key via items[index].
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

class CountryListItemKeyAtIndex(
    private val key: (Country) -> Any,
    private val items: List<Country>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

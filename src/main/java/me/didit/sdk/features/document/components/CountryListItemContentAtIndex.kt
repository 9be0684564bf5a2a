/*
 * Builds LazyColumn item content that renders items[index] as a CountryListItem and reports that
 * country on tap.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.models.Country

fun CountryListItemContentAtIndex(
    items: List<Country>,
    onCountrySelected: (Country) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val country = items[index]
    CountryListItem(country, { onCountrySelected(country) })
}

package me.didit.sdk.features.document.components

import androidx.compose.runtime.MutableState

// Updates the search text.
internal class CountrySelectionModalCountrySelectionModalClosure1x1x1x1(
    private val searchText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        searchText.value = it
    }
}

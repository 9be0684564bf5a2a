package me.didit.sdk.features.document.components

import androidx.compose.runtime.MutableState

// Updates the search text.
internal class CountrySelectionModalUpdateSearchText(
    private val searchText: MutableState<String>
) : (String) -> Unit {
    /**
     * Stores the raw text; the filtered list is remembered by this value and so is recomputed.
     */
    override fun invoke(it: String) {
        searchText.value = it
    }
}

/*
 * Writes each new search text into the shared MutableState, so its readers recompose with it.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class UsStateSelectionModalUpdateSearchText(
    private val searchText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        searchText.value = newValue
    }
}

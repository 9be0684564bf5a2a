package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class UsStateSelectionModalUsStateSelectionModalClosure1x1x1x1(
    private val searchText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        searchText.value = newValue
    }
}

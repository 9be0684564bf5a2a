package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class DocumentSelectionScreenDocumentSelectionScreenClosure4x1x1x2x1(
    private val needsCountrySelection: Boolean,
    private val showCountrySelectorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        if (needsCountrySelection) {
            showCountrySelectorState.value = true
        }
    }
}

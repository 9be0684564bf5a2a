package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class DocumentSelectionScreenDocumentSelectionScreenClosure4x1x3x1(
    private val showCountrySelectorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        showCountrySelectorState.value = false
    }
}

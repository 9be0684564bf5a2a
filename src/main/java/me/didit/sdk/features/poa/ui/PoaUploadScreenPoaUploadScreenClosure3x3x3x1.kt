package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Show picker dialog from menu action implementation.
 */
internal class PoaUploadScreenPoaUploadScreenClosure3x3x3x1(
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialogDelegate.value = true
    }
}

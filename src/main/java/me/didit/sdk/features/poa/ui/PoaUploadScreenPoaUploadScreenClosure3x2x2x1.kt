package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Show picker dialog action implementation.
 */
internal class PoaUploadScreenPoaUploadScreenClosure3x2x2x1(
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialogDelegate.value = true
    }
}

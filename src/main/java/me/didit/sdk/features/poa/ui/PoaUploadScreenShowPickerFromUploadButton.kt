package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Show picker dialog from menu action implementation.
 */
internal class PoaUploadScreenShowPickerFromUploadButton(
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; closing is not done by this action.
        showPickerDialogDelegate.value = true
    }
}

/*
 * Opens the picker dialog on a card tap by setting its shared visibility flag to true.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Show picker dialog action implementation.
 */
internal class PoaUploadScreenShowPickerOnCardTap(
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialogDelegate.value = true
    }
}

/*
 * Opens the source-picker dialog by setting its shared state to true, whether or not a group is
 * active.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class DocumentUploadScreenShowPickerDialog(
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPickerDialog(showPickerDialog, true)
    }
}

/*
 * Sets the picker-dialog flag to true; the two picker-launch callbacks set it back to false before
 * launching.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Shows the picker dialog. */
internal class DocumentUploadScreenShowPickerDialog(
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

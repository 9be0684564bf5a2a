/*
 * Opens the source-picker dialog only when an active group was captured at construction.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class DocumentUploadScreenShowPickerDialogForActiveGroup(
    private val activeGroup: String?,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null active group leaves the dialog closed, so the tap has no effect.
        if (activeGroup != null) {
            setShowPickerDialog(showPickerDialog, true)
        }
    }
}

package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Shows the picker dialog. */
internal class DocumentUploadScreenDocumentUploadScreenClosure3x1x2x1(
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

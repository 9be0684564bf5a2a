package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class DocumentUploadScreenDocumentUploadScreenClosure1x2x3x1(
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPickerDialog(showPickerDialog, true)
    }
}

package me.didit.sdk.features.kyb.ui

import D0.l0_2

internal class DocumentUploadScreenDocumentUploadScreenClosure1x2x3x1(
    private val showPickerDialog: l0_2,
) : () -> Unit {
    override fun invoke() {
        setShowPickerDialog(showPickerDialog, true)
    }
}

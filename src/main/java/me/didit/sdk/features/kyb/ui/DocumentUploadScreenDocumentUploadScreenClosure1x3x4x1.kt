package me.didit.sdk.features.kyb.ui

import D0.l0_2

internal class DocumentUploadScreenDocumentUploadScreenClosure1x3x4x1(
    private val activeGroup: String?,
    private val showPickerDialog: l0_2,
) : () -> Unit {
    override fun invoke() {
        if (activeGroup != null) {
            setShowPickerDialog(showPickerDialog, true)
        }
    }
}

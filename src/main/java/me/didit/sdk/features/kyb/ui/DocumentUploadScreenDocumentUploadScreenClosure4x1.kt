package me.didit.sdk.features.kyb.ui

import D0.l0_2
import e.l_2

internal class DocumentUploadScreenDocumentUploadScreenClosure4x1(
    private val documentPickerLauncher: l_2,
    private val showPickerDialog: l0_2,
) : () -> Unit {
    override fun invoke() {
        setShowPickerDialog(showPickerDialog, false)
        documentPickerLauncher.a(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf"))
    }
}

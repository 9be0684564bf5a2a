package me.didit.sdk.features.documentai.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class DocumentAiStepViewPickPhoto(
    private val photoPickerLauncher: ActivityResultLauncher<String>,
    private val showPickerDialogDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The dialog closes first. Any image subtype is accepted, but PDFs are not offered here.
        setShowPickerDialog(showPickerDialogDelegate, false)
        photoPickerLauncher.launch("image/*")
    }
}

package me.didit.sdk.features.document.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Document-picker fork — close the dialog and launch the multi-mime
 * (image + PDF) file picker with a 5-mime allow-list.
 */
internal class DocumentUploadScreenLaunchDocumentPicker(
    private val documentPickerLauncher: ActivityResultLauncher<Array<String>>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before the picker opens. The picker offers only JPEG, PNG, WebP,
        // TIFF and PDF.
        showPickerDialog.value = false
        documentPickerLauncher.launch(
            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf")
        )
    }
}

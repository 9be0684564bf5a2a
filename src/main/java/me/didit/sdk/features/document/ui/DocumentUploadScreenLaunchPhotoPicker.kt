package me.didit.sdk.features.document.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Photo-picker fork — close the dialog and launch the platform image picker. */
internal class DocumentUploadScreenLaunchPhotoPicker(
    private val photoPickerLauncher: ActivityResultLauncher<String>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = false
        // Any image subtype is accepted, but this path never offers PDFs.
        photoPickerLauncher.launch("image/*")
    }
}

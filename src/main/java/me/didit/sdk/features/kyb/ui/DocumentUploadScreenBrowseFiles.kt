/*
 * Closes the source-picker dialog and then launches the system document picker, limited to JPEG,
 * PNG and WebP images and PDF files.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.activity.result.ActivityResultLauncher

internal class DocumentUploadScreenBrowseFiles(
    private val documentPickerLauncher: ActivityResultLauncher<Array<String>>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog state goes to false through the shared helper before the picker is launched.
        setShowPickerDialog(showPickerDialog, false)
        documentPickerLauncher.launch(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf"))
    }
}

/*
 * Closes the source-picker dialog and then opens the photo picker for any image type.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.activity.result.ActivityResultLauncher

internal class DocumentUploadScreenOpenPhotoLibrary(
    private val photoPickerLauncher: ActivityResultLauncher<String>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPickerDialog(showPickerDialog, false)
        photoPickerLauncher.launch("image/*")
    }
}

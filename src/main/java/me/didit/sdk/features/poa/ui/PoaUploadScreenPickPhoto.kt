package me.didit.sdk.features.poa.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Pick photo action implementation.
 */
internal class PoaUploadScreenPickPhoto(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialogDelegate.value = false
        // The chosen Uri, or null, comes back through the launcher's callback.
        photoPickerLauncher.launch("image/*")
    }
}

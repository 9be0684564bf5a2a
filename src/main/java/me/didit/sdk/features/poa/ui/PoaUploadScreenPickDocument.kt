/*
 * Closes the picker dialog, then opens the document picker limited to JPEG, PNG, WebP, TIFF and
 * PDF types.
 */
package me.didit.sdk.features.poa.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Pick document action implementation.
 */
internal class PoaUploadScreenPickDocument(
    private val documentPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showPickerDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialogDelegate.value = false
        // The picked Uri, or null, arrives in the launcher's own result callback, not here.
        documentPickerLauncher.launch(
            arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf")
        )
    }
}

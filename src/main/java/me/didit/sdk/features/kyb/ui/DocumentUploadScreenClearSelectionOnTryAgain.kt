/*
 * Try-again action after a failed upload. It resets the selection through clearSelection with the
 * coordinator and the bytes, MIME type, category, bitmap and error states. The call is identical
 * to the cancel and remove actions, so the user returns to the same empty selection state.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenClearSelectionOnTryAgain(
    private val coordinator: KybCoordinator,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val localUploadError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The local upload error is passed along with the file states, so it reaches the same
        // reset as the selection.
        clearSelection(
            coordinator,
            selectedFileData,
            selectedMimeType,
            selectedFileType,
            selectedImage,
            localUploadError,
        )
    }
}

/*
 * Remove callback with the same fields as the Cancel and Retry callbacks. It forwards the upload
 * manager and the selected image, data, mime type, file type and staged PDF password states to
 * clearSelection.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Clears the current selection. */
internal class DocumentUploadScreenClearSelectionOnRemove(
    private val uploadManager: DocumentUploadManager,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>,
) : () -> Unit {
    /**
     * The argument order must match clearSelection's parameters. All five are MutableState
     * objects, so any writes clearSelection makes land in the screen's own holders.
     */
    override fun invoke() {
        clearSelection(
            uploadManager,
            selectedImage,
            selectedImageData,
            selectedMimeType,
            selectedFileType,
            pendingPdfPassword,
        )
    }
}

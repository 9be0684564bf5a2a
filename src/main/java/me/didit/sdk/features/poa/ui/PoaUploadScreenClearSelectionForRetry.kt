/*
 * Clears the file selection before a retry by passing the upload manager and every selection state
 * this class holds to the shared clearSelection helper, as a plain no-argument callback.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

/**
 * Action to clear the current file selection.
 */
internal class PoaUploadScreenClearSelectionForRetry(
    private val uploadManager: PoaUploadManager,
    private val selectedImageDelegate: MutableState<Bitmap?>,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Mime type and pending password share the type MutableState<String?>, so a swapped pair
        // would compile silently; keep this order.
        clearSelection(
            uploadManager,
            selectedImageDelegate,
            selectedImageDataDelegate,
            selectedMimeTypeDelegate,
            selectedFileTypeDelegate,
            pendingPdfPasswordDelegate
        )
    }
}

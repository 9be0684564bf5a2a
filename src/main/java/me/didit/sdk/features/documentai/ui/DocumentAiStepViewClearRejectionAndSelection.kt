/*
 * A no-argument callback that runs two steps in order. First it calls clearRejection on the upload
 * manager, then it passes the four selection states to clearSelection.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.documentai.DocumentAiUploadManager

internal class DocumentAiStepViewClearRejectionAndSelection(
    private val uploadManager: DocumentAiUploadManager,
    private val selectedImageDelegate: MutableState<Bitmap?>,
    private val selectedDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
) : Function0<Unit> {
    override fun invoke() {
        // The cancel and remove callbacks skip this step. That is why only this class needs the
        // upload manager reference.
        uploadManager.clearRejection()
        clearSelection(selectedImageDelegate, selectedDataDelegate, selectedMimeTypeDelegate, selectedFileTypeDelegate)
    }
}

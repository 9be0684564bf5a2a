/*
 * Starts an upload of the current selection for the active document. It reads the bytes and MIME
 * type from their states each time it is invoked, so it uses the latest pick. It then runs
 * uploadDocument in the given scope.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument

internal class DocumentAiStepViewUploadDocument(
    private val activeDocument: DocumentAiDocument?,
    private val scope: CoroutineScope,
    private val selectedDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val uploadManager: DocumentAiUploadManager,
) : Function0<Unit> {
    override fun invoke() {
        val data = getSelectedData(selectedDataDelegate)
        val mimeType = getSelectedMimeType(selectedMimeTypeDelegate)
        val docKey = activeDocument?.documentKey
        // If the bytes, MIME type or document key is null, nothing happens. For example, a picked
        // file with no active document is not uploaded.
        if (data != null && mimeType != null && docKey != null) {
            scope.launch {
                uploadManager.uploadDocument(docKey, data, mimeType)
            }
        }
    }
}

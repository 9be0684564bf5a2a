/*
 * Starts an upload of the selected file. It copies the country and document type choices into the
 * upload manager, takes the pending PDF password once, and sends the bytes, MIME type and password
 * from a coroutine.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.models.session.POADocumentType

/**
 * Upload selected file action implementation.
 */
internal class PoaUploadScreenUploadDocument(
    private val uploadManager: PoaUploadManager,
    private val scope: CoroutineScope,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedCountryCodeDelegate: State<String?>,
    private val selectedDocumentTypeDelegate: State<POADocumentType?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val imageData = selectedImageDataDelegate.value
        val mimeType = selectedMimeTypeDelegate.value
        // With no bytes or no MIME type nothing happens, and any pending password is kept.
        if (imageData != null && mimeType != null) {
            // Propagate country and document type selections
            uploadManager.selectedCountryCode = selectedCountryCodeDelegate.value
            uploadManager.selectedDocumentType = selectedDocumentTypeDelegate.value
            // Get password from state
            val passwordToSend = pendingPdfPasswordDelegate.value
            // Clear the password from state immediately after reading it
            pendingPdfPasswordDelegate.value = null
            // The coroutine uses the values captured above, so clearing the password state doesn't
            // change what is sent; a second tap without a new password sends null.
            scope.launch {
                uploadManager.uploadDocument(imageData, mimeType, passwordToSend)
            }
        }
    }
}

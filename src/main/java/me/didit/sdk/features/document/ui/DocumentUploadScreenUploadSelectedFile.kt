/*
 * Callback that reads the selected bytes and mime type from state and takes the document type and
 * country fixed at construction. Only when all four are present does it report non-PDF files to
 * the event service and launch the upload on the given scope. The staged PDF password is taken and
 * cleared before the coroutine starts.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

/**
 * Uploads the selected file once data, mime type, document type and country
 * are all known. The staged PDF password is consumed by this upload.
 */
internal class DocumentUploadScreenUploadSelectedFile(
    private val selectedDocumentType: DocumentType?,
    private val selectedCountry: Country?,
    private val side: DocumentUploadSide,
    private val scope: CoroutineScope,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val uploadManager: DocumentUploadManager,
) : () -> Unit {
    override fun invoke() {
        val data = selectedImageData.value
        val mimeType = selectedMimeType.value
        val docType = selectedDocumentType
        val countryCode = selectedCountry?.code
        // If any of the four values is null, the call does nothing: no event is sent, no upload
        // starts, and the staged password stays in place.
        if (data != null && mimeType != null && docType != null && countryCode != null) {
            val isFront = side == DocumentUploadSide.FRONT
            // PDFs are not reported to the event service
            if (mimeType != "application/pdf") {
                // The event gets the front flag, the raw bytes, the hash from
                // EventService.sha256Hash and the mime type; for example, a JPEG on the front side
                // sends isFront true.
                EventService.documentUploaded(isFront, data, EventService.sha256Hash(data), mimeType)
            }
            // Reading and clearing happen synchronously before launch, so each staged password
            // goes to at most one upload, and a second call before a new one is staged sends null.
            val passwordToSend = pendingPdfPassword.value
            pendingPdfPassword.value = null
            scope.launch {
                uploadManager.uploadDocument(
                    data,
                    mimeType,
                    docType,
                    countryCode,
                    ImageCaptureMethod.UPLOAD,
                    side == DocumentUploadSide.BACK,
                    passwordToSend,
                )
            }
        }
    }
}

package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/**
 * Submits the password typed into the PDF password modal.
 *
 * Does nothing while the field is empty. Branches on isApiPasswordError:
 *   - true  → clear the error flag, the modal and the field, then retry the
 *             upload on [scope] with the new password
 *   - false → close the modal; if a PDF is pending it becomes the current
 *             selection and the password is kept for its upload
 */
internal class DocumentUploadScreenSubmitPdfPassword(
    private val scope: CoroutineScope,
    private val passwordFieldValue: MutableState<String>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val uploadManager: DocumentUploadManager,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The password is read once, before any reset, because the field is cleared below and the
        // retry coroutine still needs the typed value.
        val password = passwordFieldValue.value
        if (password.isNotEmpty()) {
            if (isApiPasswordError.value) {
                isApiPasswordError.value = false
                showPdfPasswordModal.value = false
                passwordFieldValue.value = ""
                // All modal state is reset before the coroutine launches, so the modal is already
                // closed whatever the retry returns.
                scope.launch {
                    uploadManager.retryWithPassword(password)
                }
                // Returning here skips the pending-PDF branch, so on the retry path any pending
                // PDF stays pending.
                return
            }
            showPdfPasswordModal.value = false
            val pdfData = pendingPdfData.value
            if (pdfData != null) {
                selectedImage.value = null
                selectedImageData.value = pdfData
                selectedMimeType.value = "application/pdf"
                selectedFileType.value = FileTypeCategory.PDF
                // The password is staged for the next upload rather than sent now. The pending
                // slot is emptied so the same PDF is not promoted twice.
                pendingPdfPassword.value = password
                pendingPdfData.value = null
            }
            // This runs even when no PDF is pending, so the field is always emptied after a
            // non-empty submit.
            passwordFieldValue.value = ""
        }
    }
}

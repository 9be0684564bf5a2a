/*
 * Handles submit on the PDF password prompt in one of two modes chosen by the API password error
 * flag. With the flag set, it closes the prompt and retries the upload with the typed password in
 * a coroutine. Otherwise it moves the pending PDF bytes into the selection states and keeps the
 * password for the later upload. Both modes empty the typed field.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

/**
 * Password submit action.
 * Handles both API password retry (error case) and local PDF password storage (success case).
 */
internal class PoaUploadScreenSubmitPdfPassword(
    private val scope: CoroutineScope,
    private val passwordFieldValueDelegate: MutableState<String>,
    private val isApiPasswordErrorDelegate: MutableState<Boolean>,
    private val showPdfPasswordModalDelegate: MutableState<Boolean>,
    private val uploadManager: PoaUploadManager,
    private val pendingPdfDataDelegate: MutableState<ByteArray?>,
    private val selectedImageDelegate: MutableState<Bitmap?>,
    private val selectedImageDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<FileTypeCategory?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val password = passwordFieldValueDelegate.value
        // An empty password does nothing: the modal stays open and no state changes.
        if (password.isNotEmpty()) {
            val isError = isApiPasswordErrorDelegate.value
            if (isError) {
                // API password retry mode
                isApiPasswordErrorDelegate.value = false
                showPdfPasswordModalDelegate.value = false
                // The password was copied into a local above, so clearing the field doesn't change
                // what retryWithPassword receives.
                val clearedPassword = ""
                passwordFieldValueDelegate.value = clearedPassword
                // Call retryWithPassword on suspend function
                scope.launch {
                    uploadManager.retryWithPassword(password)
                }
            } else {
                // Success case - save locally
                showPdfPasswordModalDelegate.value = false
                val pdfData = pendingPdfDataDelegate.value
                // With no pending bytes the modal still closes and the field is cleared, but the
                // selection is left as it was.
                if (pdfData != null) {
                    selectedImageDelegate.value = null
                    selectedImageDataDelegate.value = pdfData
                    selectedMimeTypeDelegate.value = "application/pdf"
                    selectedFileTypeDelegate.value = FileTypeCategory.PDF
                    // Stored for the upload action, which reads and clears it before sending.
                    pendingPdfPasswordDelegate.value = password
                    pendingPdfDataDelegate.value = null
                }
                val clearedPassword = ""
                passwordFieldValueDelegate.value = clearedPassword
            }
        }
    }
}

package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Closes the PDF password modal and drops the pending PDF, password, error flag and field text. */
internal class DocumentUploadScreenCancelPdfPassword(
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val passwordFieldValue: MutableState<String>,
) : () -> Unit {
    /**
     * Every field is reset, so reopening the modal shows no stale PDF, password, error or text.
     */
    override fun invoke() {
        showPdfPasswordModal.value = false
        pendingPdfData.value = null
        pendingPdfPassword.value = null
        isApiPasswordError.value = false
        passwordFieldValue.value = ""
    }
}

/*
 * Cancels the PDF password prompt by hiding the modal, dropping the pending PDF bytes and any
 * stored password, resetting the API password error flag and emptying the typed field.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Reset PDF password state action.
 */
internal class PoaUploadScreenCancelPdfPassword(
    private val showPdfPasswordModalDelegate: MutableState<Boolean>,
    private val pendingPdfDataDelegate: MutableState<ByteArray?>,
    private val pendingPdfPasswordDelegate: MutableState<String?>,
    private val isApiPasswordErrorDelegate: MutableState<Boolean>,
    private val passwordFieldValueDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPdfPasswordModalDelegate.value = false
        // Dropping the pending bytes means a later submit has no PDF to move into the selection.
        pendingPdfDataDelegate.value = null
        pendingPdfPasswordDelegate.value = null
        isApiPasswordErrorDelegate.value = false
        val clearedPassword = ""
        passwordFieldValueDelegate.value = clearedPassword
    }
}

/*
 * Sets the single validation-error flag to false; calling it while the alert is already hidden has
 * no effect.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Hides the validation error alert. */
internal class DocumentUploadScreenDismissValidationError(
    private val showValidationError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showValidationError.value = false
    }
}

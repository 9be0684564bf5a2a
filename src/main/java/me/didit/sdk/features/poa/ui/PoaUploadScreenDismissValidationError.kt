package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Action to hide the validation error banner.
 */
internal class PoaUploadScreenDismissValidationError(
    private val showValidationErrorDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only hides the banner; whatever caused the error is left as it is.
     */
    override fun invoke() {
        showValidationErrorDelegate.value = false
    }
}

package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Password text change handler implementation.
 */
internal class PoaUploadScreenUpdatePasswordField(
    private val passwordFieldValueDelegate: MutableState<String>
) : (String) -> Unit {
    /**
     * Copies every edit of the password text field into the shared field state, which the submit
     * action reads and clears.
     */
    override fun invoke(it: String) {
        passwordFieldValueDelegate.value = it
    }
}

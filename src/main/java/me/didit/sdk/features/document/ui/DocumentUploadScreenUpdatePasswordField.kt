package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Mirrors the modal text field into local state. */
internal class DocumentUploadScreenUpdatePasswordField(
    private val passwordFieldValue: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores every edit, including an empty string, which submit then ignores.
     */
    override fun invoke(it: String) {
        passwordFieldValue.value = it
    }
}

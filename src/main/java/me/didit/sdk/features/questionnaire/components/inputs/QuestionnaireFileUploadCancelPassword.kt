/*
 * Closes the password dialog and clears the typed password. The pending file and the file list are
 * left as they are.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadCancelPassword(
    private val showPasswordDialog: MutableState<Boolean>,
    private val passwordText: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}

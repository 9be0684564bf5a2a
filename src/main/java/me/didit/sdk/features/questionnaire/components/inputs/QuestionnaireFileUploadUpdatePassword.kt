/*
 * Copies each edit of the password field into passwordText, which the add step attaches to the
 * file.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadUpdatePassword(
    private val passwordText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        passwordText.value = it
    }
}

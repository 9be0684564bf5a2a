package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadQuestionnaireFileUploadClosure7x1x1x1(
    private val passwordText: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        passwordText.value = it
    }
}

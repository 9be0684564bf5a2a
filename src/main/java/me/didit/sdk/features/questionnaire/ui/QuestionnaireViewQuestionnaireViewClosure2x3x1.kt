package me.didit.sdk.features.questionnaire.ui

import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator

internal class QuestionnaireViewQuestionnaireViewClosure2x3x1(
    private val coordinator: QuestionnaireCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.dismissError()
    }
}

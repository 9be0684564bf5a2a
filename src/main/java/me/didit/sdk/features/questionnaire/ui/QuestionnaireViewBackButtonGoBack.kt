/*
 * Turns a back-button click into a goBack call on the shared questionnaire coordinator.
 */
package me.didit.sdk.features.questionnaire.ui

import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator

internal class QuestionnaireViewBackButtonGoBack(
    private val coordinator: QuestionnaireCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.goBack()
    }
}

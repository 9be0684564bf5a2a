/*
 * Questionnaire view's completion callback; it passes the next step unchanged to the coordinator's
 * handleStepComplete and keeps no state.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowQuestionnaireStepComplete(private val coordinator: VerificationCoordinator) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}

/*
 * Callback object handed to the phone step view; each call passes the reported next step unchanged
 * to the coordinator's handleStepComplete and keeps no state of its own.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/** `(SessionCurrentStep) -> Unit` wrapper around [VerificationCoordinator.handleStepComplete]. */
internal class VerificationFlowPhoneStepComplete(
    private val coordinator: VerificationCoordinator,
) : Function1<SessionCurrentStep, Unit> {
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}

/*
 * Untyped NFC-step callback: it casts the argument to SessionCurrentStep, which throws on null or
 * any other type, then calls handleStepComplete.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowNfcStepComplete(
    private val coordinator: VerificationCoordinator,
) : (Any?) -> Unit {
    override fun invoke(nextStep: Any?) {
        coordinator.handleStepComplete(nextStep as SessionCurrentStep)
    }
}

/*
 * Callback object handed to the phone step view; each call passes the step response unchanged to
 * the coordinator's handleStepResponse and keeps no state.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

/** `(NextStepResponse) -> Unit` wrapper around [VerificationCoordinator.handleStepResponse]. */
internal class VerificationFlowPhoneStepResponse(
    private val coordinator: VerificationCoordinator,
) : Function1<NextStepResponse, Unit> {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}

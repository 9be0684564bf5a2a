/*
 * Done-screen callback for the Done flow state; each call runs the coordinator's
 * finishWithSuccess.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowFinishFromDoneState(private val coordinator: VerificationCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.finishWithSuccess()
    }
}

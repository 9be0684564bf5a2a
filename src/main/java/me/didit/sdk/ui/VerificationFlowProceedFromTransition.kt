/*
 * Transition-screen callback that keeps the Transition state it was built for and hands that
 * state's step to proceedFromTransition.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowProceedFromTransition(private val coordinator: VerificationCoordinator, private val transition: FlowState.Transition) : () -> Unit {
    override fun invoke() {
        coordinator.proceedFromTransition(transition.step)
    }
}

/*
 * Callback for the start screen's proceed action; each call runs the coordinator's
 * proceedFromStart.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowProceedFromStart(private val coordinator: VerificationCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.proceedFromStart()
    }
}

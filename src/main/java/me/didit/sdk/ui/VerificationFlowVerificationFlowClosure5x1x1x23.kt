package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowVerificationFlowClosure5x1x1x23(private val coordinator: VerificationCoordinator) : () -> Unit {
    override fun invoke() {
        coordinator.cancel()
    }
}

/*
 * Callback for the resubmit-info screen; each call asks the coordinator to
 * proceedFromResubmitInfo.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowProceedFromResubmitInfo(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.proceedFromResubmitInfo()
    }
}

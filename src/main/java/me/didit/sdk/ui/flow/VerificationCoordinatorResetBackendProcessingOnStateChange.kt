package me.didit.sdk.ui.flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Listens to flow state changes and resets backend processing once the state
 * differs from the one recorded when backend processing started.
 */
internal class VerificationCoordinatorResetBackendProcessingOnStateChange(
    private val coordinator: VerificationCoordinator,
) : FlowCollector<FlowState> {
    override suspend fun emit(value: FlowState) {
        // This resets only while processing is on. Re-emitting a state that is equal to the
        // recorded one leaves processing running.
        if (coordinator._isBackendProcessing.value &&
            value != coordinator.backendProcessingFlowState
        ) {
            coordinator.resetBackendProcessing()
        }
    }
}

/*
 * Forwards the back action to the coordinator's goBack; it holds no state to reset.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaCoordinator

/**
 * Go back action implementation.
 */
internal class PoaUploadScreenGoBack(
    private val coordinator: PoaCoordinator
) : () -> Unit {
    override fun invoke() {
        coordinator.goBack()
    }
}

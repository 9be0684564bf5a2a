/*
 * Back action on the upload screen that asks the coordinator to return to the results screen.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenGoBackToResults(
    private val coordinator: KybCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.goBackToResults()
    }
}

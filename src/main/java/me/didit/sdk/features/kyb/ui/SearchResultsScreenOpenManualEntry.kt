/*
 * Moves from the search results to the manual company-entry screen through the coordinator's
 * navigation.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

internal class SearchResultsScreenOpenManualEntry(
    private val coordinator: KybCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.navigateTo(KybScreen.MANUAL_ENTRY)
    }
}

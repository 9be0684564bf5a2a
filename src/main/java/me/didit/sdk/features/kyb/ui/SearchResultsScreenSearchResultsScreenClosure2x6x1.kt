package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

internal class SearchResultsScreenSearchResultsScreenClosure2x6x1(
    private val coordinator: KybCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.navigateTo(KybScreen.MANUAL_ENTRY)
    }
}

/*
 * Continues with the chosen search result. If nothing is selected it returns without effect;
 * otherwise it launches coordinator.selectCompany for that company on the given scope.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybCompanySearchResult

internal class SearchResultsScreenCheckSelectedCompany(
    private val scope: CoroutineScope,
    private val selectedCompany: MutableState<KybCompanySearchResult?>,
    private val coordinator: KybCoordinator,
) : () -> Unit {
    override fun invoke() {
        // The selection is read once here, so a later change to it does not affect the launched
        // call.
        val company = selectedCompany.value ?: return
        scope.launch {
            coordinator.selectCompany(company)
        }
    }
}

/*
 * Click handler bound to one search result. Invoking it makes that result the selected company in
 * the shared state, replacing any earlier choice.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.kyb.KybCompanySearchResult

internal class SearchResultsScreenSelectCompany(
    private val company: KybCompanySearchResult,
    private val selectedCompany: MutableState<KybCompanySearchResult?>,
) : () -> Unit {
    public override fun invoke() {
        selectedCompany.value = company
    }
}

/*
 * Fills a lazy list with one CompanyCard per search result. Selection lives in the shared
 * selectedCompany state. A card is shown as selected when its kybResponseId equals the selected
 * result's id, and tapping a card stores that result through SearchResultsScreenSelectCompany.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.didit.sdk.features.kyb.components.CompanyCard
import me.didit.sdk.models.kyb.KybCompanySearchResult

internal class SearchResultsScreenCompanyList(
    private val companies: List<KybCompanySearchResult>,
    private val selectedCompany: MutableState<KybCompanySearchResult?>,
    private val searchCountry: State<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(companies) { company ->
            val isSelected = selectedCompany.value?.kybResponseId == company.kybResponseId
            CompanyCard(
                company = company,
                isSelected = isSelected,
                onClick = remember(company) {
                    // Built inside remember(company), so each result keeps one handler across
                    // recompositions, and a new handler is created only when the company changes.
                    SearchResultsScreenSelectCompany(
                        company = company,
                        selectedCompany = selectedCompany,
                    )
                },
                searchCountryCode = searchCountry.value,
            )
        }
    }
}

package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Content of a country row in the list; items are (country code, country name) pairs. */
class CountryListBoxCountryRowContent(
    private val items: List<Pair<String, String>>,
    private val onCountrySelected: (String) -> Unit,
) { // the lazy item content: a @Composable class cannot implement the function type

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or the lookup throws.
        val (alpha2, countryName) = items[index]
        // The click lambda is remembered per callback and code, so rows keep the same instance
        // across recompositions.
        CountryRow(
            alpha2,
            countryName,
            remember(onCountrySelected, alpha2) { { onCountrySelected(alpha2) } },
        )
    }
}

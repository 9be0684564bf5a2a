/*
 * Draws the header item of the country list: an uppercased "current location" label with a country
 * row for preselectedCode under it, then a small gap and a faint divider. Tapping that row passes
 * preselectedCode to onCountrySelected.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.ThemeManager

/** Header item of the country list: the "current location" label, its country row and a divider below. */
internal class CountryListBoxCurrentLocationHeader(
    private val preselectedCode: String,
    private val onCountrySelected: (String) -> Unit,
) { // the lazy item content: a @Composable class cannot implement the function type

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The label is uppercased with the device's default locale, so its case mapping
                // follows that locale's rules.
                Text(
                    text = stringResource(R.string.questionnaire_country_current_location)
                        .uppercase(Locale.getDefault()),
                    color = ThemeManager.surface1,
                    style = CurrentLocationLabelStyle,
                )
                val countryName = CountryUtils.getCountryName(preselectedCode)
                // The lambda is remembered with onCountrySelected and preselectedCode as keys, so
                // the row gets the same lambda instance on each recomposition until one of them
                // changes.
                CountryRow(
                    preselectedCode,
                    countryName,
                    remember(onCountrySelected, preselectedCode) { { onCountrySelected(preselectedCode) } },
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // The divider is 1.5dp thick and uses surface1 at 20% alpha, which sets the header
            // apart from the rows below.
            HorizontalDivider(
                thickness = 1.5.dp,
                color = ThemeManager.surface1.copy(alpha = 0.2f),
            )
        }
    }
}

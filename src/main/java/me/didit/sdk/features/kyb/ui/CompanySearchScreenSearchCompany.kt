/*
 * Starts a company search for the typed name in the chosen country. With no country selected the
 * call returns at once, leaving keyboard, focus and errors untouched. Otherwise it builds the
 * search country code from the country's alpha-2 code and the selected US state, then launches the
 * search on scope.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.models.Country

internal class CompanySearchScreenSearchCompany(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val coordinator: KybCoordinator,
    private val scope: CoroutineScope,
    private val selectedCountryDelegate: MutableState<Country?>,
    private val selectedUsStateDelegate: MutableState<String>,
    private val companyNameDelegate: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val country = selectedCountryDelegate.value ?: return

        keyboardController?.hide()
        focusManager.clearFocus()
        coordinator.clearError()
        val countryCode = buildSearchCountryCode(
            country.alpha2Code,
            selectedUsStateDelegate.value
        )
        scope.launch {
            // Read inside the coroutine, so the name is the value at the moment the coroutine
            // runs, with surrounding spaces trimmed.
            val companyName = companyNameDelegate.value
                .trim()
            coordinator.searchCompany(countryCode, companyName)
        }
    }
}

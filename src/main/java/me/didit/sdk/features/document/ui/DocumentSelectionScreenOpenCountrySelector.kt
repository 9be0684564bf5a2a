/*
 * Callback that shows the country selector, but only when country selection is needed; if the flag
 * is false, it does nothing.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class DocumentSelectionScreenOpenCountrySelector(
    private val needsCountrySelection: Boolean,
    private val showCountrySelectorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        if (needsCountrySelection) {
            showCountrySelectorState.value = true
        }
    }
}

/*
 * Callback that hides the country selector by setting its state to false; repeated calls change
 * nothing.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class DocumentSelectionScreenCloseCountrySelector(
    private val showCountrySelectorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke(): Unit {
        showCountrySelectorState.value = false
    }
}

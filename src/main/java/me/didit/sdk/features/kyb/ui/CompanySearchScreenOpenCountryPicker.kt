/*
 * Drops focus from the current field before raising the shared picker flag; a flag that is already
 * true stays true.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * Clears focus, then opens the country picker.
 */
internal class CompanySearchScreenOpenCountryPicker(
    private val focusManager: FocusManager,
    private val showCountryPickerDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        focusManager.clearFocus()
        showCountryPickerDelegate.value = true
    }
}

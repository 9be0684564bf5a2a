/*
 * Clears focus, then sets the shared state-picker flag to true; repeated calls leave it true.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class CompanySearchScreenOpenUsStatePicker(
    private val focusManager: FocusManager,
    private val showStatePickerDelegate: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        focusManager.clearFocus()
        showStatePickerDelegate.value = true
    }
}

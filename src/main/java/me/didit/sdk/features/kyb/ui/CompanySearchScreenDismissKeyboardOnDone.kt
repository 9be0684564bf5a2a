package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * IME action for the company name field: hides the soft keyboard and clears focus.
 */
internal class CompanySearchScreenDismissKeyboardOnDone(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
) : (KeyboardActionScope) -> Unit {

    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        // The keyboard is hidden before focus is cleared. With no keyboard controller, only focus
        // is cleared.
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}

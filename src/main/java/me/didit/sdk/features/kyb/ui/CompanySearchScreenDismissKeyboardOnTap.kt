/*
 * Tap callback that ignores its Offset, clears focus and then hides the keyboard; with a null
 * controller only focus is cleared.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Tap handler that clears focus and hides the soft keyboard.
 */
internal class CompanySearchScreenDismissKeyboardOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

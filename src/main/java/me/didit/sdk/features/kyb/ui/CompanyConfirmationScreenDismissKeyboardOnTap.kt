/*
 * Tap callback that ignores the tap position, clears focus, then hides the software keyboard if a
 * controller exists.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class CompanyConfirmationScreenDismissKeyboardOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

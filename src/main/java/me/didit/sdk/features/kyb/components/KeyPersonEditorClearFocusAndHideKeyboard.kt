/*
 * Pointer callback that ignores the tap position; it clears focus and then hides the software
 * keyboard, skipping the hide when no controller was supplied.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Pointer handler that drops focus and hides the software keyboard.
 */
internal class KeyPersonEditorClearFocusAndHideKeyboard(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

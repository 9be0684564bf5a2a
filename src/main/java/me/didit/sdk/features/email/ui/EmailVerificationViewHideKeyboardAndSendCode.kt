/*
 * The keyboard action handler for the email field hides the soft keyboard first. It then sends a
 * code, but only if coordinator.isValidEmail returns true.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewHideKeyboardAndSendCode(
    private val keyboardController: SoftwareKeyboardController?,
    private val coordinator: EmailCoordinator,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // The controller may be null, and then hiding is skipped. The keyboard is hidden even when
        // the email turns out to be invalid.
        keyboardController?.hide()
        if (coordinator.isValidEmail()) {
            coordinator.sendCode()
        }
    }
}

/*
 * Keyboard action handler that hides the soft keyboard and then sends the code only when the
 * coordinator reports a valid phone.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewHideKeyboardAndSendCode(
  private val keyboardController: SoftwareKeyboardController?,
  private val coordinator: PhoneCoordinator,
) : (KeyboardActionScope) -> Unit {
  override fun invoke(action: KeyboardActionScope) {
    // A null controller skips hiding, but the send check still runs.
    keyboardController?.hide()
    if (coordinator.isValidPhone) {
      coordinator.sendCode()
    }
  }
}

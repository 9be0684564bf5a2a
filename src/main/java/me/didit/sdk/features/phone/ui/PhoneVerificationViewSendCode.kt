/*
 * Calls sendCode with no condition, unlike the keyboard action, which first checks isValidPhone.
 */
package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewSendCode(
  private val coordinator: PhoneCoordinator,
) : () -> Unit {
  override fun invoke() {
    coordinator.sendCode()
  }
}

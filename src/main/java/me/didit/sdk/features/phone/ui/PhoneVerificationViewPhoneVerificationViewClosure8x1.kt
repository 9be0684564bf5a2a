package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewPhoneVerificationViewClosure8x1(
  private val coordinator: PhoneCoordinator,
) : () -> Unit {
  override fun invoke() {
    coordinator.goBackToInput()
  }
}

/*
 * Empties the shared OTP code and then returns the coordinator to phone number input, so the old
 * code is gone first.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewEditPhoneNumber(
  private val coordinator: PhoneCoordinator,
  private val otpCode: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    otpCode.value = ""
    coordinator.goBackToInput()
  }
}

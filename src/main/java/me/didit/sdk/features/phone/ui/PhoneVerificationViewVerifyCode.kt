/*
 * Submits whatever the shared OTP code holds at click time, because the state is read on each call
 * rather than at construction.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewVerifyCode(
  private val coordinator: PhoneCoordinator,
  private val otpCode: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    coordinator.verifyCode(otpCode.value)
  }
}

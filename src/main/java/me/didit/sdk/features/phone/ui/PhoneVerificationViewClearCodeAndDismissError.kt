/*
 * Click handler that empties the shared OTP code before asking the coordinator to dismiss its
 * error, so no stale code remains.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewClearCodeAndDismissError(
  private val coordinator: PhoneCoordinator,
  private val otpCode: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    otpCode.value = ""
    coordinator.dismissError()
  }
}

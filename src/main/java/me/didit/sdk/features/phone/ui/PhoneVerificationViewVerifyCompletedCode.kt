/*
 * Handler for a completed code that calls verifyCode only while isVerifyingCode is false. A
 * completion that arrives while it is true is dropped.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.State
import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewVerifyCompletedCode(
  private val coordinator: PhoneCoordinator,
  private val isVerifyingCode: State<Boolean>,
) : (String) -> Unit {
  override fun invoke(code: String) {
    if (!isVerifyingCode.value) {
      coordinator.verifyCode(code)
    }
  }
}

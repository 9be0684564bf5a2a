/*
 * Writes each new text straight into the shared OTP code, with no length or digit filtering.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class PhoneVerificationViewUpdateOtpCode(
  private val otpCode: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(it: String) {
    otpCode.value = it
  }
}

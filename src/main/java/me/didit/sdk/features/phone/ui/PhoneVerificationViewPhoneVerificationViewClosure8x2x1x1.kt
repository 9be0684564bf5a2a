package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class PhoneVerificationViewPhoneVerificationViewClosure8x2x1x1(
  private val showCountryPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCountryPicker.value = true
  }
}

package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class PhoneVerificationViewPhoneVerificationViewClosure8x5x1(
  private val showChannelSelector: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showChannelSelector.value = true
  }
}

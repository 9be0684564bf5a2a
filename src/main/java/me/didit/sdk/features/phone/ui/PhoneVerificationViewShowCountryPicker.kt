/*
 * Only ever sets the shared showCountryPicker flag to true; nothing here resets it.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class PhoneVerificationViewShowCountryPicker(
  private val showCountryPicker: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showCountryPicker.value = true
  }
}

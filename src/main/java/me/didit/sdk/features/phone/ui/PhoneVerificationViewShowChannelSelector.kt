/*
 * Only ever sets the shared showChannelSelector flag to true; nothing here resets it.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class PhoneVerificationViewShowChannelSelector(
  private val showChannelSelector: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showChannelSelector.value = true
  }
}

/*
 * Passes each edited phone string unchanged to the coordinator's updatePhoneNumber, with no
 * filtering here.
 */
package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class PhoneVerificationViewUpdatePhoneNumber(
  private val coordinator: PhoneCoordinator,
) : (String) -> Unit {
  override fun invoke(phone: String) {
    coordinator.updatePhoneNumber(phone)
  }
}

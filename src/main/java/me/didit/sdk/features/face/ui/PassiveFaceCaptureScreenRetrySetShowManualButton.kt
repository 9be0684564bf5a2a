/*
 * Setter callback that writes the given value into the shared flag that shows or hides the manual
 * capture button.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class PassiveFaceCaptureScreenRetrySetShowManualButton(
  private val showManualButton: MutableState<Boolean>
) : Function1<Boolean, Unit> {

  override fun invoke(value: Boolean) {
    showManualButton.value = value
  }
}

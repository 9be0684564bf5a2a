/*
 * Setter callback that writes the given value into the shared capturing flag, for code that
 * doesn't hold the state.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class PassiveFaceCaptureScreenRetrySetIsCapturing(
  private val isCapturing: MutableState<Boolean>
) : Function1<Boolean, Unit> {

  override fun invoke(value: Boolean) {
    isCapturing.value = value
  }
}

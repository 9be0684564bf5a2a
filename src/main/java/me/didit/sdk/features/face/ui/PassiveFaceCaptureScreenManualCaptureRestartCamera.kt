/*
 * Callback that asks for a camera restart by incrementing a shared counter, so each call yields a
 * new value.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState

internal class PassiveFaceCaptureScreenManualCaptureRestartCamera(
  private val cameraRestartSignal: MutableIntState
) : Function0<Unit> {

  override fun invoke() {
    cameraRestartSignal.intValue++
  }
}

package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState

internal class PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x3x3(
  private val cameraRestartSignal: MutableIntState
) : Function0<Unit> {

  override fun invoke() {
    cameraRestartSignal.intValue++
  }
}

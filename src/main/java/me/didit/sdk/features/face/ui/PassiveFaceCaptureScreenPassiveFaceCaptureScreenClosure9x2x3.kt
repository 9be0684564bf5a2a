package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import B0.o1_2
import L0.h_2
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x2x3(
  private val cameraOptions: MutableState<List<CameraOption>>,
  private val selectedCamera: MutableState<CameraOption?>,
  private val showCameraMenu: MutableState<Boolean>,
  private val cameraManager: CameraManager,
  private val videoRecorder: VideoSegmentRecorder,
  private val detectionManager: FaceDetectionManager,
  private val coordinator: FaceCoordinator,
  private val cameraRecoveryAttempts: MutableIntState,
  private val isCapturing: MutableState<Boolean>,
  private val showManualButton: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {

  override fun invoke(
    columnScope: ColumnScope,
    composer: Composer,
    i: Int
  ) {
    if (i and 81 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    for (cameraOption in cameraOptions.value) {
      o1_2.e(
        h_2.b(
          -2056257804,
          composer,
          PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x2x3x1x1(cameraOption, selectedCamera)
        ),
        PassiveFaceCaptureScreenPassiveFaceCaptureScreenClosure9x2x3x1x2(
          cameraOption,
          showCameraMenu,
          cameraManager,
          videoRecorder,
          detectionManager,
          coordinator,
          selectedCamera,
          cameraRecoveryAttempts,
          isCapturing,
          showManualButton
        ),
        null,
        false,
        null,
        null,
        null,
        composer,
        6
      )
    }
  }
}

/*
 * Builds the dropdown entries of the passive face capture camera menu. Each option in the shared
 * list becomes one DropdownMenuItem. Its label reads the selected-camera state. Its click handler
 * is a select-camera object that carries the camera manager, recorder, detector, coordinator and
 * the capture-related states, so the switch can run without access to the screen.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

// Camera menu: one entry per available camera.
internal class PassiveFaceCaptureScreenCameraMenuItems(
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
) {

  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    // The list is read from state inside composition, so the entries are rebuilt when the options
    // change. An empty list yields no entries.
    for (cameraOption in cameraOptions.value) {
      // A new label and a new click handler are built for every option on every recomposition,
      // each bound to its own cameraOption.
      DropdownMenuItem(
        text = { PassiveFaceCaptureScreenCameraMenuItemLabel(cameraOption, selectedCamera)() },
        onClick = PassiveFaceCaptureScreenSelectCamera(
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
        )
      )
    }
  }
}

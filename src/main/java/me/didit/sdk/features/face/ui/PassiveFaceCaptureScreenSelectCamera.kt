/*
 * Click handler bound to one camera option. It first closes the camera menu, then calls
 * switchCamera with that option as the new camera. It passes along the camera manager, recorder,
 * detector, coordinator and the shared selection, recovery-attempt, capturing and manual-button
 * states.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class PassiveFaceCaptureScreenSelectCamera(
    private val option: CameraOption,
    private val showCameraMenu: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val selectedCamera: MutableState<CameraOption?>,
    private val cameraRecoveryAttempts: MutableIntState,
    private val isCapturing: MutableState<Boolean>,
    private val showManualButton: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The () -> Unit shape lets an instance be passed directly as a DropdownMenuItem onClick.
     */
    override operator fun invoke() {
        // The menu flag is cleared before switchCamera runs, so the menu is already hidden even if
        // the switch throws.
        showCameraMenu.value = false
        switchCamera(
            cameraManager = cameraManager,
            videoRecorder = videoRecorder,
            detectionManager = detectionManager,
            coordinator = coordinator,
            selectedCamera = selectedCamera,
            cameraRecoveryAttempts = cameraRecoveryAttempts,
            isCapturing = isCapturing,
            showManualButton = showManualButton,
            newOption = option,
        )
    }
}

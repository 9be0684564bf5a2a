/*
 * Callback that launches capturePhoto on the given scope with isAuto set to true. It passes the
 * screen's states to capturePhoto as plain setter lambdas rather than as holders. The camera
 * restart lambda increments an int state, for example from 2 to 3, so anything keyed on that value
 * can see each restart request.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class PassiveFaceCaptureScreenAutoCapture(
    private val scope: CoroutineScope,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val context: Context,
    private val isCapturing: MutableState<Boolean>,
    private val showManualButton: MutableState<Boolean>,
    private val cameraRestartSignal: MutableIntState,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch {
            // isCapturing is passed as the value read when the coroutine starts; later changes
            // reach capturePhoto only through setIsCapturing, not through this snapshot.
            capturePhoto(
                isAuto = true,
                isCapturing = isCapturing.value,
                setIsCapturing = { isCapturing.value = it },
                setShowManualButton = { showManualButton.value = it },
                cameraManager = cameraManager,
                videoRecorder = videoRecorder,
                detectionManager = detectionManager,
                coordinator = coordinator,
                scope = scope,
                context = context,
                restartCamera = { cameraRestartSignal.intValue++ },
            )
        }
    }
}

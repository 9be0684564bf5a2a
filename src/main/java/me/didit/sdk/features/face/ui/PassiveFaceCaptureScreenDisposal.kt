/*
 * Implements the DisposableEffectResult for the capture screen. dispose stops the camera session,
 * then cleans up the recorder, then the detector. Nothing catches exceptions here, so if an
 * earlier call throws, the later ones are skipped.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.detection.FaceDetectionManager

// Releases the camera, recorder and detector when the screen leaves composition.
internal class PassiveFaceCaptureScreenDisposal(
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
) : DisposableEffectResult {
    override fun dispose() {
        cameraManager.stopSession()
        videoRecorder.cleanup()
        detectionManager.cleanup()
    }
}

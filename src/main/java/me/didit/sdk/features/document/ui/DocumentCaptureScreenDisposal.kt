/*
 * Implements DisposableEffectResult so that, when the effect leaves composition or its keys
 * change, dispose cleans up the video recorder, then the detection manager, then the camera
 * manager.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager

internal class DocumentCaptureScreenDisposal(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: DocumentDetectionManager,
    private val cameraManager: CameraManager
) : DisposableEffectResult {
    override fun dispose() {
        videoRecorder.cleanup()
        detectionManager.cleanup()
        cameraManager.cleanup()
    }
}

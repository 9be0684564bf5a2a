/*
 * Bundles every dependency and state holder that triggerDocumentCapture takes into a no-argument
 * callback. Invoking it forwards the thirteen constructor values in their declaration order and
 * adds a fixed true as the final argument, the only value not taken from the constructor.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventStep

internal class DocumentCaptureScreenTriggerAutoCapture(
    private val cameraManager: CameraManager,
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val eventStep: SessionEventStep,
    private val side: DocumentCaptureSide,
    private val isCapturingState: androidx.compose.runtime.MutableState<Boolean>,
    private val capturedImageState: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val cameraRestartKeyState: androidx.compose.runtime.MutableIntState,
    private val selectedDocumentType: DocumentType?,
    private val selectedCountry: Country?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val uploadManager: DocumentUploadManager,
    private val frontCameraImageState: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>
) : () -> Unit {
    /**
     * The states are passed as objects, not as values, so triggerDocumentCapture reads and writes
     * the same holders this callback keeps. The document type and country, by contrast, are fixed
     * when the callback is built and may be null.
     */
    override fun invoke(): Unit {
        triggerDocumentCapture(
            cameraManager,
            detectionManager,
            videoRecorder,
            eventStep,
            side,
            isCapturingState,
            capturedImageState,
            cameraRestartKeyState,
            selectedDocumentType,
            selectedCountry,
            scope,
            uploadManager,
            frontCameraImageState,
            true
        )
    }
}

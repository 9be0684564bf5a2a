/*
 * Frame callback that gives each camera bitmap to two consumers. The video recorder gets it first.
 * Face detection gets it second, along with the timestamp, zoom, brightness and sharpness.
 */
package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.face.detection.FaceDetectionManager

// Feeds each camera frame to the video recorder and then to face detection.
internal class PassiveFaceCaptureScreenProcessFrame(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
) : (Bitmap, Long, Float, Float, Int) -> Unit {
    override operator fun invoke(
        bitmap: Bitmap,
        timestamp: Long,
        zoom: Float,
        brightness: Float,
        sharpness: Int,
    ) {
        // Both consumers receive the same bitmap instance, one after the other, on the calling
        // thread.
        videoRecorder.processFrame(bitmap)
        detectionManager.processFrame(bitmap, timestamp, zoom, brightness, sharpness)
    }
}

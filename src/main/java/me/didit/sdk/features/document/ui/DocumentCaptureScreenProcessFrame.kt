/*
 * Sends each camera frame to two consumers in a fixed order. First, the detection manager gets the
 * bitmap with its timestamp, the two float values and the rotation. Then the video recorder gets
 * the same bitmap object.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder

internal class DocumentCaptureScreenProcessFrame(
    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder
) : (android.graphics.Bitmap, Long, Float, Float, Int) -> Unit {
    override fun invoke(bitmap: android.graphics.Bitmap, timestamp: Long, firstValue: Float, secondValue: Float, rotation: Int) {
        detectionManager.processFrame(
            bitmap,
            timestamp,
            firstValue,
            secondValue,
            rotation
        )
        videoRecorder.processFrame(bitmap)
    }
}

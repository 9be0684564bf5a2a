/*
 * Declares the contract a document detector meets: initialise it from a model file, feed it
 * bitmaps with timestamps and scale factors through detectAsync, receive results via
 * onDetectionResult, then call cleanup.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/** Abstraction for platform-specific document detection engines (e.g. MediaPipe). */
internal interface DocumentDetectorEngine {
    fun initialize(modelFile: File, context: Context)

    var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)?

    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        scaleX: Float,
        scaleY: Float,
        confidenceThresholdUpdated: Int = 0
    )

    fun cleanup()

    val isUsingGPU: Boolean

    val currentRotation: Int
}

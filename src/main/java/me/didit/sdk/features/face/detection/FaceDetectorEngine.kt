package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Implementations are created by FaceDetectorEngineLoader through reflection, so they need a
 * public no-argument constructor.
 */
interface FaceDetectorEngine {

    /**
     * Receiver of detection results.
     */
    var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)?

    /**
     * Initialize the face detector with the model file.
     *
     * @param modelFile The model file to use
     * @param context Android context
     */
    fun initialize(modelFile: File, context: Context)

    /**
     * Run detection asynchronously on a bitmap frame.
     *
     * @param bitmap The bitmap to process
     * @param timestampMs Frame timestamp in milliseconds
     * @param imageWidth Width of the original image
     * @param imageHeight Height of the original image
     * @param rotationDegrees Rotation degrees of the image
     */
    fun detectAsync(bitmap: Bitmap, timestampMs: Long, imageWidth: Float, imageHeight: Float, rotationDegrees: Int = 0)

    /**
     * Clean up detector resources.
     */
    fun cleanup()
}

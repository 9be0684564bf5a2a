/*
 * Runs a MediaPipe face detector in live-stream mode on camera bitmaps and reports the first face,
 * with its box, score and labelled keypoints, through onDetectionResult. initialize checks the
 * model file and builds the detector. detectAsync then submits frames with their rotation, and the
 * result and error listeners deliver outcomes asynchronously. Frame dimensions are swapped for
 * quarter turns, stored on each submission and passed with every callback. cleanup closes the
 * detector and drops the callback, so both must be set again before reuse.
 */
package me.didit.sdk.autodetection.ml

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FaceDetectorEngine
import me.didit.sdk.features.face.detection.FaceKeypoint
import java.io.File

class MediaPipeFaceDetector : FaceDetectorEngine {

    /**
     * Receives the first face found, or null for no face or a detector error, together with the
     * stored width and height.
     */
    override var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)? = null

    private var faceDetector: FaceDetector? = null
    private var appContext: Context? = null
    private var currentVideoWidth: Float = 0f
    private var currentVideoHeight: Float = 0f
    /**
     * Passed to MediaPipe as the minimum detection confidence, so weaker faces never reach
     * handleResult.
     */
    private val scoreThreshold = 0.35f
    private var isReady = false
    private var lastTimestamp = 0L

    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        // A missing model fails fast with IllegalStateException before any MediaPipe setup is
        // attempted.
        if (!modelFile.exists()) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeFaceDetector] Model file not found: ${modelFile.absolutePath}")
            }
            throw IllegalStateException("Face detection model not found")
        }

        try {
            setupDetector(modelFile)
            isReady = true
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[MediaPipeFaceDetector] Initialized successfully")
            }
        } catch (e: Exception) {
            isReady = false
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeFaceDetector] Initialization failed: ${e.message}")
            }
            throw e
        }
    }

    private fun setupDetector(modelFile: File) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .setDelegate(Delegate.CPU)
            .build()

        val options = FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setMinDetectionConfidence(scoreThreshold)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result: FaceDetectorResult, _: MPImage ->
                handleResult(result)
            }
            .setErrorListener { error: RuntimeException ->
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[MediaPipeFaceDetector] Detection error: ${error.message}")
                }
                // Report no detection when the detector fails
                onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            }
            .build()

        // Needs the context stored by initialize; detection always uses the CPU delegate.
        faceDetector = FaceDetector.createFromOptions(appContext!!, options)
    }

    override fun detectAsync(bitmap: Bitmap, timestamp: Long, videoWidth: Float, videoHeight: Float, rotation: Int) {
        val detector = faceDetector ?: return
        // Every frame is submitted; unlike the document detector, no in-flight flag gates calls
        // here.
        if (!isReady) return

        // Quarter turns swap the reported sides: a 1920x1080 frame at rotation 90 is stored as
        // 1080 wide and 1920 high.
        val isRotated = rotation == 90 || rotation == 270
        currentVideoWidth = if (isRotated) videoHeight else videoWidth
        currentVideoHeight = if (isRotated) videoWidth else videoHeight

        // Forces strictly increasing timestamps for live-stream mode; for example, 50 arriving
        // after 80 is sent as 81.
        val adjustedTimestamp = maxOf(timestamp, lastTimestamp + 1L)
        lastTimestamp = adjustedTimestamp

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            // Non-zero rotations are passed to MediaPipe through ImageProcessingOptions so the
            // detector accounts for them.
            if (rotation != 0) {
                val options = ImageProcessingOptions.builder()
                    .setRotationDegrees(rotation)
                    .build()
                detector.detectAsync(mpImage, options, adjustedTimestamp)
            } else {
                detector.detectAsync(mpImage, adjustedTimestamp)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeFaceDetector] detectAsync error: ${e.message}")
            }
        }
    }

    /**
     * detection.keypoints() returns a java.util.Optional, whose isPresent and get need API level
     * 24.
     */
    @SuppressLint("NewApi")
    private fun handleResult(result: FaceDetectorResult) {
        val detections = result.detections()
        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            return
        }

        val detection = detections[0]
        val boundingBox = detection.boundingBox()

        val keypoints = mutableListOf<FaceKeypoint>()
        val detectionKeypoints = detection.keypoints()
        if (detectionKeypoints.isPresent) {
            val kpList = detectionKeypoints.get()
            // Keypoints are labelled by their position in this order; any beyond the sixth are
            // labelled unknown.
            val indexMap = listOf("right_eye", "left_eye", "nose_tip", "mouth_center", "right_ear_tragion", "left_ear_tragion")
            kpList.forEachIndexed { index, kp ->
                val label = if (index < indexMap.size) indexMap[index] else "unknown"
                // Coordinates are stored as the detector returns them, without scaling to the
                // frame.
                keypoints.add(FaceKeypoint(x = kp.x(), y = kp.y(), label = label))
            }
        }

        val categories = detection.categories()
        val confidence = if (categories.isNotEmpty()) categories[0].score() else 0f

        // The box is copied into an Android RectF using its left, top, right and bottom edges.
        val detectionResult = FaceDetectionResult(
            boundingBox = RectF(boundingBox.left, boundingBox.top, boundingBox.right, boundingBox.bottom),
            confidence = confidence,
            keypoints = keypoints
        )

        // The width and height sent are those stored by the most recent detectAsync call.
        onDetectionResult?.invoke(detectionResult, currentVideoWidth, currentVideoHeight)
    }

    override fun cleanup() {
        try {
            faceDetector?.close()
            faceDetector = null
            isReady = false
            // The callback is cleared as well, so a caller reusing this instance must assign it
            // again.
            onDetectionResult = null
            lastTimestamp = 0L
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[MediaPipeFaceDetector] Cleaned up")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeFaceDetector] Cleanup error: ${e.message}")
            }
        }
    }
}

/*
 * Runs a MediaPipe object detector in live-stream mode on camera bitmaps to find one document box
 * per frame and hand it to onDetectionResult. initialize must run first: it stores the application
 * context and builds the detector. After that, detectAsync submits frames and the detector's
 * result listener calls handleResult. The isProcessing flag is shared by detectAsync and the
 * listeners and keeps at most one frame in flight, so the frame size saved at submission is the
 * one reported with that frame's result. cleanup closes the detector, so initialize is needed
 * again.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult
import me.didit.sdk.core.ml.DocumentDetectionResult
import me.didit.sdk.core.ml.DocumentDetectorEngine
import me.didit.sdk.core.utils.SdkLogger
import java.io.File

internal class MediaPipeDocumentDetector : DocumentDetectorEngine {

    /**
     * Receives the filtered detection, or null when nothing usable was found, with the width and
     * height saved by the submitting detectAsync call.
     */
    override var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)? = null

    private var objectDetector: ObjectDetector? = null
    private var appContext: Context? = null
    override var isUsingGPU: Boolean = false
        private set

    override var currentRotation: Int = 0
        private set
    private var lastVideoWidth: Float = 0f
    private var lastVideoHeight: Float = 0f
    /**
     * Volatile because detectAsync sets it while the result and error listeners, invoked by
     * MediaPipe's asynchronous processing, clear it.
     */
    @Volatile
    private var isProcessing = false
    /**
     * MediaPipe discards detections scoring below 0.3 and returns at most one detection per frame.
     */
    private val scoreThreshold = 0.3f
    private val maxResults = 1
    private var isReady = false
    private var lastTimestamp = 0L

    /**
     * Builds a CPU detector; on failure isReady stays false and the exception is rethrown to the
     * caller.
     */
    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        try {
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[MediaPipeDocumentDetector] Initializing with CPU delegate...")
            }
            val startTime = SystemClock.elapsedRealtime()
            setupDetector(modelFile, false)
            val elapsed = SystemClock.elapsedRealtime() - startTime
            isReady = true
            isUsingGPU = false
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[MediaPipeDocumentDetector] CPU initialization succeeded (${elapsed}ms)")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeDocumentDetector] CPU init failed: ${e.message}")
            }
            isReady = false
            throw e
        }
    }

    private fun setupDetector(modelFile: File, useGPU: Boolean) {
        val baseOptionsBuilder = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)

        baseOptionsBuilder.setDelegate(if (useGPU) Delegate.GPU else Delegate.CPU)

        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(baseOptionsBuilder.build())
            .setScoreThreshold(scoreThreshold)
            .setMaxResults(maxResults)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result: ObjectDetectorResult, _: MPImage ->
                handleResult(result)
            }
            .setErrorListener { error: RuntimeException ->
                isProcessing = false
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[MediaPipeDocumentDetector] Detection error: ${error.message}")
                }
            }
            .build()

        // appContext!! relies on initialize having stored the context before this runs.
        objectDetector = ObjectDetector.createFromOptions(appContext!!, options)
    }

    override fun detectAsync(bitmap: Bitmap, timestamp: Long, videoWidth: Float, videoHeight: Float, rotation: Int) {
        val detector = objectDetector ?: return
        // Frames that arrive while a previous one is still being processed are dropped, not
        // queued.
        if (!isReady || isProcessing) return

        isProcessing = true
        currentRotation = rotation
        lastVideoWidth = videoWidth
        lastVideoHeight = videoHeight

        // Live-stream mode needs strictly increasing timestamps, so a repeated or earlier one is
        // bumped past the last: 100, 100, 95 become 100, 101, 102.
        val adjustedTimestamp = maxOf(timestamp, lastTimestamp + 1L)
        lastTimestamp = adjustedTimestamp

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            detector.detectAsync(mpImage, adjustedTimestamp)
        } catch (e: Exception) {
            // No result callback will arrive for this frame, so the flag is cleared here to let
            // the next frame through.
            isProcessing = false
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeDocumentDetector] detectAsync error: ${e.message}")
            }
        }
    }

    private fun handleResult(result: ObjectDetectorResult) {
        isProcessing = false

        val detections = result.detections()
        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, lastVideoWidth, lastVideoHeight)
            return
        }

        val detection = detections[0]
        val boundingBox = detection.boundingBox()
        val left = boundingBox.left
        val top = boundingBox.top
        val width = boundingBox.width()
        val height = boundingBox.height()

        val categories = detection.categories()
        // Confidence is the first category's score, or 0 when the detection carries no category.
        val confidence = if (categories.isNotEmpty()) categories[0].score() else 0f

        var resultData: DocumentDetectionResult? = DocumentDetectionResult(
            left,
            top,
            width,
            height,
            confidence
        )

        // A box covering the whole frame is reported as null, the same as finding nothing.
        resultData = filterDetection(resultData!!, lastVideoWidth, lastVideoHeight)
        onDetectionResult?.invoke(resultData, lastVideoWidth, lastVideoHeight)
    }

    private fun filterDetection(result: DocumentDetectionResult, videoWidth: Float, videoHeight: Float): DocumentDetectionResult? {
        if (result.coversEntireFrame(videoWidth, videoHeight)) return null
        return result
    }

    /**
     * Resetting lastTimestamp lets a later session start from any timestamp; onDetectionResult is
     * kept.
     */
    override fun cleanup() {
        try {
            objectDetector?.close()
            objectDetector = null
            isReady = false
            isProcessing = false
            lastTimestamp = 0L
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[MediaPipeDocumentDetector] Cleaned up")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[MediaPipeDocumentDetector] Cleanup error: ${e.message}")
            }
        }
    }
}

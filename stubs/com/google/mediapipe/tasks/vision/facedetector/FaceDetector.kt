// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.facedetector FaceDetector and
// FaceDetectorResult (MediaPipe is not served here). It runs no model: every frame is answered, on the
// detector's own thread, with no face, so face capture goes on by the manual shutter.
package com.google.mediapipe.tasks.vision.facedetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.LiveStreamRunner
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceDetectorResult internal constructor(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class FaceDetector private constructor(options: FaceDetectorOptions) : AutoCloseable {
    private val runner = LiveStreamRunner(
        options.baseOptions,
        options.runningMode,
        options.resultListener,
        options.errorListener,
    ) { _, _ -> FaceDetectorResult(emptyList()) }

    fun detectAsync(image: MPImage, timestampMs: Long) = runner.detectAsync(image, null, timestampMs)

    fun detectAsync(image: MPImage, imageProcessingOptions: ImageProcessingOptions, timestampMs: Long) =
        runner.detectAsync(image, imageProcessingOptions, timestampMs)

    override fun close() = runner.close()

    class FaceDetectorOptions private constructor(
        internal val baseOptions: BaseOptions?,
        internal val runningMode: RunningMode,
        internal val minDetectionConfidence: Float?,
        internal val resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>?,
        internal val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var minDetectionConfidence: Float? = null
            private var resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }
            fun setMinDetectionConfidence(confidence: Float): Builder = apply { minDetectionConfidence = confidence }
            fun setResultListener(listener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>): Builder =
                apply { resultListener = listener }
            fun setErrorListener(listener: ErrorListener): Builder = apply { errorListener = listener }

            /**
             * Unlike MediaPipe, this build() accepts any pairing of running mode and result
             * listener; MediaPipe throws IllegalArgumentException for LIVE_STREAM without a result
             * listener, and for IMAGE or VIDEO with one.
             */
            fun build(): FaceDetectorOptions =
                FaceDetectorOptions(baseOptions, runningMode, minDetectionConfidence, resultListener, errorListener)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
    }
}

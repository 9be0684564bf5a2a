// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.objectdetector ObjectDetector and
// ObjectDetectorResult (MediaPipe is not served here). It runs no model: every frame is answered, on the
// detector's own thread, with no detection, so document capture goes on by the manual shutter.
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.LiveStreamRunner
import com.google.mediapipe.tasks.vision.core.RunningMode

class ObjectDetectorResult internal constructor(private val detections: List<Detection>) {
    fun detections(): List<Detection> = detections
}

class ObjectDetector private constructor(options: ObjectDetectorOptions) : AutoCloseable {
    private val runner = LiveStreamRunner(
        options.baseOptions,
        options.runningMode,
        options.resultListener,
        options.errorListener,
    ) { _, _ -> ObjectDetectorResult(emptyList()) }

    fun detectAsync(image: MPImage, timestampMs: Long) = runner.detectAsync(image, null, timestampMs)

    override fun close() = runner.close()

    class ObjectDetectorOptions private constructor(
        internal val baseOptions: BaseOptions?,
        internal val runningMode: RunningMode,
        internal val scoreThreshold: Float?,
        internal val maxResults: Int?,
        internal val resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>?,
        internal val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            /**
             * scoreThreshold and maxResults are stored but never read in this stub; MediaPipe uses
             * them to drop low-scoring detections and cap their number.
             */
            private var scoreThreshold: Float? = null
            private var maxResults: Int? = null
            private var resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(options: BaseOptions): Builder = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode): Builder = apply { runningMode = mode }
            fun setScoreThreshold(threshold: Float): Builder = apply { scoreThreshold = threshold }
            fun setMaxResults(max: Int): Builder = apply { maxResults = max }
            fun setResultListener(listener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>): Builder =
                apply { resultListener = listener }
            fun setErrorListener(listener: ErrorListener): Builder = apply { errorListener = listener }

            /**
             * Unlike MediaPipe, this build() checks nothing; MediaPipe throws
             * IllegalArgumentException for LIVE_STREAM without a result listener, and for IMAGE or
             * VIDEO with one.
             */
            fun build(): ObjectDetectorOptions =
                ObjectDetectorOptions(baseOptions, runningMode, scoreThreshold, maxResults, resultListener, errorListener)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ObjectDetectorOptions): ObjectDetector = ObjectDetector(options)
    }
}

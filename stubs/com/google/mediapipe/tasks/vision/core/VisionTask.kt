// Stand-in for MediaPipe's com.google.mediapipe.tasks.vision.core RunningMode and ImageProcessingOptions
// (MediaPipe is not served here), and the live-stream runner shared by the detector stand-ins: it checks
// that the model file exists (as MediaPipe fails to create a task without its model), that timestamps
// grow, and answers each frame on its own worker thread.
package com.google.mediapipe.tasks.vision.core

import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
    class Builder internal constructor() {
        private var rotationDegrees = 0

        fun setRotationDegrees(degrees: Int): Builder = apply {
            require(degrees % 90 == 0) { "Expected rotation to be a multiple of 90°." }
            rotationDegrees = degrees
        }

        fun build(): ImageProcessingOptions = ImageProcessingOptions(rotationDegrees)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

/** Runs a detector in LIVE_STREAM mode: [detect] computes the result of one frame. */
internal class LiveStreamRunner<R>(
    baseOptions: BaseOptions?,
    private val runningMode: RunningMode,
    private val resultListener: OutputHandler.ResultListener<R, MPImage>?,
    private val errorListener: ErrorListener?,
    private val detect: (MPImage, ImageProcessingOptions?) -> R,
) : AutoCloseable {
    private var lastTimestampMs = Long.MIN_VALUE
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mediapipe-standin").apply { isDaemon = true }
    }

    init {
        val path = baseOptions?.modelAssetPath
        require(!path.isNullOrEmpty()) { "Model asset path is not set" }
        // The path must name a file on disk here; MediaPipe's setModelAssetPath names an asset in
        // the app's package.
        require(File(path).isFile) { "Unable to open model file: $path" }
        if (runningMode == RunningMode.LIVE_STREAM) {
            require(resultListener != null) { "The vision task is in live stream mode, a user-defined result listener must be provided." }
        }
    }

    @Synchronized
    fun detectAsync(image: MPImage, options: ImageProcessingOptions?, timestampMs: Long) {
        check(runningMode == RunningMode.LIVE_STREAM) { "Task is not initialized with the live stream mode." }
        check(!worker.isShutdown) { "Task is closed" }
        require(timestampMs > lastTimestampMs) { "Input timestamp must be monotonically increasing." }
        lastTimestampMs = timestampMs
        worker.execute {
            try {
                resultListener?.run(detect(image, options), image)
            } catch (e: RuntimeException) {
                errorListener?.onError(e)
            }
        }
    }

    override fun close() {
        worker.shutdown()
    }
}

// Stand-in for androidx.camera.core's use cases (CameraX is not served here): Preview, ImageAnalysis and
// ImageCapture, with the builders and members CameraManager calls. The stand-in device
// (androidx.camera.lifecycle.ProcessCameraProvider) feeds them once they are bound.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

abstract class UseCase internal constructor() {
    /** Set by the camera session while the use case is bound. */
    @Volatile
    internal var session: CameraSession? = null
}

/** What a bound session gives its use cases: the current frame and a still capture. */
internal interface CameraSession {
    fun captureStill(): Bitmap?
}

class SurfaceRequest internal constructor() {
    private var listener: ((Boolean) -> Unit)? = null

    /** The preview's consumer learns here when frames start and stop flowing into its surface. */
    fun setStreamListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    internal fun notifyStreaming(streaming: Boolean) {
        listener?.invoke(streaming)
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    @Volatile
    internal var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        // Set after binding, this requests no surface until the next bind; CameraX requests one at
        // once.
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class ImageAnalysis private constructor(internal val backpressureStrategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    internal var analyzer: Pair<Executor, Analyzer>? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST

        fun setBackpressureStrategy(strategy: Int): Builder = apply { this.strategy = strategy }

        /**
         * Format ignored; frames are always Bitmaps here, unlike CameraX.
         */
        fun setOutputImageFormat(format: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {
            image.close()
        }

        open fun onError(exception: ImageCaptureException) {}
    }

    /** Takes a still from the bound camera and hands it to the callback on the executor. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val current = session
        if (current == null) {
            executor.execute {
                callback.onError(ImageCaptureException("Not bound to a valid Camera"))
            }
            return
        }
        Thread({
            val still = try {
                current.captureStill()
            } catch (e: Exception) {
                null
            }
            executor.execute {
                if (still == null) {
                    callback.onError(ImageCaptureException("Capture failed"))
                } else {
                    val info = object : ImageInfo {
                        override val timestamp: Long = System.nanoTime()
                        override val rotationDegrees: Int = 0
                    }
                    callback.onCaptureSuccess(BitmapImageProxy(still, info))
                }
            }
        }, "CameraX-capture").start()
    }

    class Builder {
        /**
         * Mode ignored here, unlike CameraX.
         */
        fun setCaptureMode(mode: Int): Builder = this

        fun build(): ImageCapture = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}

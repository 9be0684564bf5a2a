// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served here), and with it
// the camera device itself. The device has a back camera ("0") and a front camera ("1", no flash). A
// bound camera streams frames at about 10 per second until it is unbound or its LifecycleOwner is
// destroyed: the preview is told it is streaming once the first frame is out, ImageAnalysis gets each
// frame (at most 640x480, keeping only the latest while its analyzer is busy), and ImageCapture takes a
// full-size still. The frames and stills are decoded from the image file that the system property
// `didit.camera.image` names (read again for each still and each new session), or are a blank grey
// 640x480 frame when none is set.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.camera.core.BitmapImageProxy
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraSession
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Binding and unbinding here run on any thread, and a bound camera streams from the moment it is
 * bound until ON_DESTROY. CameraX requires the main thread and runs a bound camera only while its
 * lifecycle is at least STARTED, stopping it on ON_STOP.
 */
class ProcessCameraProvider private constructor() {

    private val cameras: List<CameraInfo> = listOf(
        DeviceCameraInfo(CameraSelector.LENS_FACING_BACK, hasFlash = true),
        DeviceCameraInfo(CameraSelector.LENS_FACING_FRONT, hasFlash = false),
    )

    private var session: Session? = null

    val availableCameraInfos: List<CameraInfo> get() = cameras

    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val info = cameraSelector.select(cameras)
            ?: throw IllegalArgumentException("Provided camera selector unable to resolve a camera for the given use case")
        check(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "The lifecycle owner is destroyed" }
        session?.stop()
        val newSession = Session(info, useCases.toList())
        session = newSession
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    stopSession(newSession)
                }
            }
        })
        newSession.start()
        return newSession
    }

    @Synchronized
    fun unbindAll() {
        session?.stop()
        session = null
    }

    @Synchronized
    private fun stopSession(target: Session) {
        if (session === target) unbindAll() else target.stop()
    }

    private class DeviceCameraInfo(override val lensFacing: Int, private val hasFlash: Boolean) : CameraInfo {
        override val cameraSelector: CameraSelector
            get() = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }

        override fun hasFlashUnit(): Boolean = hasFlash
    }

    private class Session(override val cameraInfo: CameraInfo, private val useCases: List<UseCase>) :
        Camera, CameraControl, CameraSession {

        override val cameraControl: CameraControl get() = this
        private val mainHandler = Handler(Looper.getMainLooper())
        private val running = AtomicBoolean(false)
        private val analysisBusy = AtomicBoolean(false)
        private var timer: ScheduledExecutorService? = null
        private var surfaceRequests: List<SurfaceRequest> = emptyList()
        private var frame: Bitmap? = null
        private var framesSent = 0L
        private val startedAt = System.nanoTime()

        /**
         * Turning the torch on raises no error here, even for the front camera, which has no
         * flash; CameraX fails the returned future when the camera has no flash unit.
         */
        override fun enableTorch(torch: Boolean) {}

        fun start() {
            running.set(true)
            useCases.forEach { it.session = this }
            frame = previewFrame()
            surfaceRequests = useCases.filterIsInstance<Preview>().mapNotNull { preview ->
                val provider = preview.surfaceProvider ?: return@mapNotNull null
                SurfaceRequest().also { request ->
                    mainHandler.post { if (running.get()) provider.onSurfaceRequested(request) }
                }
            }
            timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "CameraX-standin").apply { isDaemon = true } }
                .also { it.scheduleWithFixedDelay({ tick() }, 100, 100, TimeUnit.MILLISECONDS) }
        }

        fun stop() {
            if (!running.getAndSet(false)) return
            timer?.shutdownNow()
            timer = null
            useCases.forEach { if (it.session === this) it.session = null }
            val requests = surfaceRequests
            mainHandler.post { requests.forEach { it.notifyStreaming(false) } }
        }

        private fun tick() {
            if (!running.get()) return
            val current = frame ?: return
            if (framesSent++ == 0L) {
                val requests = surfaceRequests
                mainHandler.post { if (running.get()) requests.forEach { it.notifyStreaming(true) } }
            }
            for (analysis in useCases.filterIsInstance<ImageAnalysis>()) {
                val (executor, analyzer) = analysis.analyzer ?: continue
                // Any other strategy value sends every frame at once, without waiting for earlier
                // images to close, whereas CameraX's blocking strategy holds the producer until
                // the analyzer closes its image.
                if (analysis.backpressureStrategy == ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST &&
                    !analysisBusy.compareAndSet(false, true)
                ) {
                    continue
                }
                val info = object : ImageInfo {
                    override val timestamp: Long = System.nanoTime() - startedAt
                    // Always 0 here, unlike CameraX, which reports the clockwise rotation that
                    // turns the frame upright.
                    override val rotationDegrees: Int = 0
                }
                val image = BitmapImageProxy(current.copy(Bitmap.Config.ARGB_8888, false), info) { analysisBusy.set(false) }
                try {
                    executor.execute { analyzer.analyze(image) }
                } catch (e: Exception) {
                    analysisBusy.set(false)
                }
            }
        }

        override fun captureStill(): Bitmap? {
            if (!running.get()) return null
            return sourceImage() ?: blankFrame()
        }

        private fun previewFrame(): Bitmap {
            val source = sourceImage() ?: return blankFrame()
            val scale = minOf(1f, MAX_FRAME_WIDTH.toFloat() / source.width, MAX_FRAME_HEIGHT.toFloat() / source.height)
            if (scale >= 1f) return source
            return Bitmap.createScaledBitmap(
                source,
                maxOf(1, (source.width * scale).toInt()),
                maxOf(1, (source.height * scale).toInt()),
                true,
            )
        }
    }

    companion object {
        /** The system property naming the image file the camera sees. */
        const val IMAGE_PROPERTY = "didit.camera.image"
        private const val MAX_FRAME_WIDTH = 640
        private const val MAX_FRAME_HEIGHT = 480

        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The context is ignored; CameraX uses it to initialise the process-wide provider.
         */
        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance

        private fun sourceImage(): Bitmap? {
            val path = System.getProperty(IMAGE_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
            val bytes = java.io.File(path).takeIf { it.isFile }?.readBytes() ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        private fun blankFrame(): Bitmap =
            Bitmap.createBitmap(MAX_FRAME_WIDTH, MAX_FRAME_HEIGHT, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
    }
}

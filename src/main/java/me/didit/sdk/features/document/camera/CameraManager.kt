/*
 * Owns one CameraX session for a capture screen. setupAndStartSession binds preview, still capture
 * and RGBA analysis to a lifecycle. Each analysed frame runs on a single daemon thread and reaches
 * the frame handler only while processing is enabled. Photos are taken on that same thread,
 * rotated upright and delivered on the main thread. Flash and first-frame state are exposed as
 * StateFlows. stopSession unbinds and can be followed by a new setup, while cleanup also cancels
 * the scope and stops the thread for good.
 */
package me.didit.sdk.features.document.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.core.utils.SdkLogger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs one CameraX session for the capture screens: a preview bound to a [PreviewView], an
 * ImageAnalysis stream handed frame by frame to the frame handler (detection and video recording),
 * and an ImageCapture for the still photo.
 */
internal class CameraManager(
    private val context: Context,
    private val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    private val isFrontCamera: Boolean = false,
) {
    private val _isFlashEnabled = MutableStateFlow(false)
    val isFlashEnabled: StateFlow<Boolean> = _isFlashEnabled.asStateFlow()

    /**
     * Internal and mutable so the stream-state observer can set it; reset to false on every setup
     * and stop.
     */
    internal val _isFirstFrameReceived = MutableStateFlow(false)
    val isFirstFrameReceived: StateFlow<Boolean> = _isFirstFrameReceived.asStateFlow()

    /**
     * Main-dispatched scope, so setup runs and reports errors on the main thread; cancelled only
     * by cleanup.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread serves both analysis and capture callbacks, so frame conversion and photo
     * decoding never run at once; it is a daemon so it doesn't keep the process alive.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DiditCameraAnalysis").apply { isDaemon = true }
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null

    /**
     * Volatile because it is written from the caller's thread and read on the analysis thread.
     */
    @Volatile
    private var frameHandler: ((Bitmap, Long, Float, Float, Int) -> Unit)? = null

    @Volatile
    private var isFrameProcessingEnabled = false

    /** Receives every analysed frame: bitmap, timestamp (ms), frame width, frame height, rotation degrees. */
    fun setFrameHandler(handler: (Bitmap, Long, Float, Float, Int) -> Unit) {
        frameHandler = handler
    }

    fun setFrameProcessingEnabled(enabled: Boolean) {
        isFrameProcessingEnabled = enabled
    }

    /** Binds preview, analysis and capture to [lifecycleOwner]; failures go to [onError]. */
    fun setupAndStartSession(lifecycleOwner: LifecycleOwner, previewView: PreviewView, onError: (Exception) -> Unit) {
        // Reset before the async setup so observers see false until the new preview streams.
        _isFirstFrameReceived.value = false
        scope.launch {
            try {
                val provider = ProcessCameraProvider.awaitInstance(context)
                cameraProvider = provider

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()

                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed; a new
                // frame comes only after the previous ImageProxy is closed.
                analysis.setAnalyzer(cameraExecutor) { image -> analyzeFrame(image) }

                // Unbinding first lets a repeated call replace the earlier session instead of
                // adding use cases to it.
                provider.unbindAll()
                val boundCamera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture, analysis)
                camera = boundCamera
                imageCapture = capture
                imageAnalysis = analysis

                val streamObserver = CameraManagerSetupAndStartSessionMarkFirstFrameReceived(this@CameraManager)
                previewView.previewStreamState.observe(lifecycleOwner) { state -> streamObserver(state) }

                // Re-applies a torch left on from a previous session, since stopSession keeps the
                // flag.
                if (_isFlashEnabled.value) {
                    boundCamera.cameraControl.enableTorch(true)
                }
                if (SdkLogger.isEnabled()) {
                    Log.d("DiditSDK", "[CameraManager] Camera session started (front=$isFrontCamera)")
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[CameraManager] Failed to start camera session: ${e.message}")
                }
                onError(e)
            }
        }
    }

    /** ImageAnalysis analyzer: hands the frame to the frame handler while processing is enabled. */
    internal fun analyzeFrame(image: ImageProxy) {
        try {
            // The handler is read once so a concurrent cleanup can't null it between the check and
            // the call.
            val handler = frameHandler
            if (!isFrameProcessingEnabled || handler == null) return
            val bitmap = image.toBitmap()
            // Timestamp converts nanoseconds to milliseconds (5_000_000_000 ns gives 5000). The
            // bitmap is not rotated, so width, height and rotation describe the raw sensor frame.
            handler(
                bitmap,
                image.imageInfo.timestamp / 1_000_000L,
                image.width.toFloat(),
                image.height.toFloat(),
                image.imageInfo.rotationDegrees,
            )
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.w("DiditSDK", "[CameraManager] Frame analysis failed: ${e.message}")
            }
        } finally {
            // Always closed, even when skipped or failing, otherwise the analyzer would stop
            // receiving frames.
            image.close()
        }
    }

    /** Takes a still photo, upright; [onCaptured] runs on the main thread with null on failure. */
    fun capturePhoto(onCaptured: (Bitmap?) -> Unit) {
        val capture = imageCapture
        if (capture == null) {
            // Posted rather than called directly so the callback always runs on the main thread,
            // never synchronously.
            mainHandler.post { onCaptured(null) }
            return
        }
        capture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = try {
                        // Rotation happens on the camera thread; a 4000x3000 image with 90 degrees
                        // becomes 3000x4000.
                        rotate(image.toBitmap(), image.imageInfo.rotationDegrees)
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled()) {
                            Log.e("DiditSDK", "[CameraManager] Failed to decode captured photo: ${e.message}")
                        }
                        null
                    } finally {
                        image.close()
                    }
                    mainHandler.post { onCaptured(bitmap) }
                }

                override fun onError(exception: ImageCaptureException) {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[CameraManager] Photo capture failed: ${exception.message}")
                    }
                    mainHandler.post { onCaptured(null) }
                }
            },
        )
    }

    fun toggleTorch() {
        val boundCamera = camera ?: return
        if (!boundCamera.cameraInfo.hasFlashUnit()) return
        // The flag flips after asking for the torch, without waiting for the result; this is a
        // no-op without a bound camera or flash unit.
        val enabled = !_isFlashEnabled.value
        boundCamera.cameraControl.enableTorch(enabled)
        _isFlashEnabled.value = enabled
    }

    fun stopSession() {
        // The analyzer is cleared first so no further frames reach the handler while unbinding.
        imageAnalysis?.clearAnalyzer()
        cameraProvider?.unbindAll()
        camera = null
        imageCapture = null
        imageAnalysis = null
        _isFirstFrameReceived.value = false
    }

    fun cleanup() {
        stopSession()
        frameHandler = null
        // After this, setupAndStartSession can't run again: launches on the cancelled scope never
        // start and the executor is shut down.
        scope.cancel()
        cameraExecutor.shutdown()
    }

    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        // Zero degrees returns the same bitmap, not a copy.
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    companion object {
        /** The device's cameras, front and back, for the camera-switch menu. */
        suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            try {
                val provider = ProcessCameraProvider.awaitInstance(context)
                val infos = provider.availableCameraInfos
                // Ids follow the index among all cameras, while labels number cameras within each
                // facing. For example, two back cameras and one front camera give "Back camera 1",
                // "Back camera 2" and "Front camera". Anything not front-facing is labelled back.
                infos.mapIndexed { index, info ->
                    val isFront = info.lensFacing == CameraSelector.LENS_FACING_FRONT
                    val sameFacing = infos.filter { it.lensFacing == info.lensFacing }
                    val number = sameFacing.indexOf(info) + 1
                    val base = if (isFront) "Front camera" else "Back camera"
                    CameraOption(
                        id = "camera_$index",
                        label = if (sameFacing.size > 1) "$base $number" else base,
                        selector = info.cameraSelector,
                        isFront = isFront,
                    )
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.w("DiditSDK", "[CameraManager] Could not list cameras: ${e.message}")
                }
                // Any failure, including the provider lookup, yields an empty list rather than
                // throwing.
                emptyList()
            }
    }
}

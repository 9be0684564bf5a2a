package me.didit.sdk.features.face.detection

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Loads the optional MediaPipe-backed [FaceDetectorEngine] via reflection.
 *
 * If the implementation is not on the classpath, [create] returns null and
 * only manual capture is available.
 */
internal object FaceDetectorEngineLoader {

    /**
     * This must match the implementation's fully qualified name exactly, or create returns null.
     */
    private const val IMPL_CLASS = "me.didit.sdk.autodetection.ml.MediaPipeFaceDetector"

    /**
     * Returns a fresh [FaceDetectorEngine] instance, or `null` if the
     * implementation could not be loaded.
     */
    fun create(): FaceDetectorEngine? {
        return try {
            // Each call loads and constructs a new instance, so callers own its cleanup.
            val clazz = Class.forName(IMPL_CLASS)
            val instance = clazz.getDeclaredConstructor().newInstance()
            // A class that does not implement the interface throws ClassCastException here, which
            // the Throwable branch catches.
            instance as FaceDetectorEngine
        } catch (e: ClassNotFoundException) {
            // A missing class is an expected setup, so it is logged at info level.
            if (SdkLogger.isEnabled()) {
                Log.i(
                    "DiditSDK",
                    "[FaceDetectorEngineLoader] MediaPipe auto-detection not bundled; " +
                            "manual capture only. Add 'me.didit:didit-sdk-autodetection' to enable."
                )
            }
            null
        } catch (e: Throwable) {
            if (SdkLogger.isEnabled()) {
                Log.w("DiditSDK", "[FaceDetectorEngineLoader] Failed to load MediaPipe face detector: ${e.message}")
            }
            null
        }
    }
}

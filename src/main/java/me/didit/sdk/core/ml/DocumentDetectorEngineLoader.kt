package me.didit.sdk.core.ml

import android.util.Log
import me.didit.sdk.core.utils.SdkLogger

/**
 * Loads the optional MediaPipe [DocumentDetectorEngine] by reflection, so the SDK still
 * runs (with manual capture only) when the auto-detection module is not bundled.
 */
internal object DocumentDetectorEngineLoader {
    private const val IMPL_CLASS = "me.didit.sdk.autodetection.ml.MediaPipeDocumentDetector"

    fun create(): DocumentDetectorEngine? =
        try {
            // The class is looked up by name so this module builds without that dependency;
            // renaming it makes create() return null.
            Class.forName(IMPL_CLASS)
                .getDeclaredConstructor()
                .newInstance() as DocumentDetectorEngine
        } catch (e: ClassNotFoundException) {
            if (SdkLogger.isEnabled()) {
                Log.i(
                    "DiditSDK",
                    "[DocumentDetectorEngineLoader] MediaPipe auto-detection not bundled; manual capture only. Add 'me.didit:didit-sdk-autodetection' to enable."
                )
            }
            null
        } catch (t: Throwable) {
            if (SdkLogger.isEnabled()) {
                Log.e(
                    "DiditSDK",
                    "[DocumentDetectorEngineLoader] Failed to load MediaPipe document detector: ${t.message}"
                )
            }
            null
        }
}

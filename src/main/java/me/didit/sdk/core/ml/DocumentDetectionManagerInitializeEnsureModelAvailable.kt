package me.didit.sdk.core.ml

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Makes sure the detection model is available and returns its file.
 */
internal class DocumentDetectionManagerInitializeEnsureModelAvailable(
    private val context: Context
) : suspend (CoroutineScope) -> File? {
    /**
     * A null result means no model file could be made available.
     */
    override suspend fun invoke(scope: CoroutineScope): File? {
        return ModelDownloader.ensureModelAvailable(context)
    }
}

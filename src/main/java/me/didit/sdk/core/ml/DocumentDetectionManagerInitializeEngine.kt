package me.didit.sdk.core.ml

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Initializes the new detector engine with the given model file.
 */
internal class DocumentDetectionManagerInitializeEngine(
    private val newDetector: DocumentDetectorEngine,
    private val modelFile: File,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    /**
     * Loads the model file into the given engine; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        newDetector.initialize(modelFile, context)
    }
}

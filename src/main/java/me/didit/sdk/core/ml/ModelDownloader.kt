/*
 * Fetches TensorFlow Lite models over HTTP from ApiConfig.webUrl and keeps them in one
 * subdirectory of the app cache. Each ensure function returns the cached file if it exists and is
 * non-empty; otherwise it calls downloadModel, which streams the body into a .tmp file and renames
 * it into place. Every failure reaches the caller as null. The clear functions delete either the
 * whole directory or only the face model, so the next ensure call downloads again.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.util.Log

import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.utils.SdkLogger

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File
import java.io.FileOutputStream

import java.util.concurrent.TimeUnit

/**
 * Downloads and caches ML models from the server.
 */
object ModelDownloader {

    /**
     * Subdirectory of context.cacheDir that holds both models; clearCache removes it and
     * everything in it.
     */
    private const val CACHE_DIR = "DiditModels"
    private const val DOCUMENT_MODEL_FILENAME = "model_float16_5.tflite"
    private const val DOCUMENT_MODEL_EXPECTED_SIZE = 5716024L
    private const val FACE_MODEL_FILENAME = "blaze_face_short_range.tflite"
    private const val FACE_MODEL_EXPECTED_SIZE = 193536L  // ~189KB

    /**
     * A single client serves every download; OkHttp applies the 120 s read timeout to each socket
     * read, not to the whole transfer.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * execute() blocks the calling thread, and the suspend callers do not switch dispatchers, so
     * the caller decides where this runs. It returns cacheFile on success and null on an HTTP
     * error, a missing body, an I/O error or a failed rename. Connection errors thrown by
     * execute() are not caught here; the callers catch them.
     */
    private fun downloadModel(context: Context, cacheFile: File, modelFileName: String = DOCUMENT_MODEL_FILENAME): File? {
        val modelUrl = "${ApiConfig.webUrl}/$modelFileName"
        SdkLogger.i("[ModelDownloader] Downloading model from: $modelUrl")

        // Create parent directory
        cacheFile.parentFile?.mkdirs()

        val request = Request.Builder()
            .url(modelUrl)
            .build()

        // use closes the response on every return path, including the early null returns.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                SdkLogger.e("[ModelDownloader] Download failed: HTTP ${response.code}")
                return null
            }

            val body = response.body
            if (body == null) {
                SdkLogger.e("[ModelDownloader] Download failed: empty response body")
                return null
            }

            // Write to temp file first, then rename
            val tempFile = File(cacheFile.parentFile, "$modelFileName.tmp")

            // Writing to .tmp first means a partial download never appears under the final name,
            // which the cache check would otherwise accept.
            try {
                // contentLength is -1 when the server sends no length; progress logging is then
                // skipped.
                val contentLength = body.contentLength()

                FileOutputStream(tempFile).use { outputStream ->
                    body.byteStream().use { inputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytesRead = 0L

                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead

                            if (contentLength > 0) {
                                // Integer division is used. For example, 8,192 of 1,000,000 bytes
                                // gives 0, which logs "0%". Every chunk that lands on a multiple
                                // of 20 logs, so the same percentage can repeat.
                                val progress = (totalBytesRead * 100 / contentLength).toInt()
                                if (progress % 20 == 0) { // Log every 20%
                                    SdkLogger.d("[ModelDownloader] Download progress: $progress%")
                                }
                            }
                        }
                    }
                }

                // Move the finished download into place
                if (tempFile.renameTo(cacheFile)) {
                    SdkLogger.i("[ModelDownloader] Model downloaded successfully: ${cacheFile.length()} bytes")
                    return cacheFile
                } else {
                    SdkLogger.e("[ModelDownloader] Failed to rename temp file")
                    tempFile.delete()
                }
            } catch (e: Exception) {
                SdkLogger.e("[ModelDownloader] Download error: ${e.message}")
                tempFile.delete()
            }
        }

        // Reached after a failed rename or a caught write error.
        return null
    }

    /**
     * Ensures the face detection model is available.
     * Downloads it if not cached.
     *
     * @param context The application context
     * @return File path to the cached face model, or null if download failed
     */
    suspend fun ensureFaceModelAvailable(context: Context): File? {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val cacheFile = File(cacheDir, FACE_MODEL_FILENAME)

        // Any non-empty file counts as cached; its size and contents are not compared with
        // anything.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            SdkLogger.d("[ModelDownloader] Using cached face model: ${cacheFile.absolutePath} (${cacheFile.length()} bytes)")
            return cacheFile
        }

        // This catch handles exceptions from execute(), such as an unreachable host, which
        // downloadModel lets through.
        return try {
            downloadModel(context, cacheFile, FACE_MODEL_FILENAME)
        } catch (e: Exception) {
            SdkLogger.e("[ModelDownloader] Failed to download face model: ${e.message}")
            null
        }
    }

    /**
     * Ensures the document model is available.
     * Downloads it if not cached.
     *
     * @param context The application context
     * @return File path to the cached model, or null if download failed
     */
    suspend fun ensureModelAvailable(context: Context): File? {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val cacheFile = File(cacheDir, DOCUMENT_MODEL_FILENAME)

        // Check if already cached and non-empty
        if (cacheFile.exists() && cacheFile.length() > 0) {
            SdkLogger.d("[ModelDownloader] Using cached model: ${cacheFile.absolutePath} (${cacheFile.length()} bytes)")
            return cacheFile
        }

        // Download the model
        return try {
            downloadModel(context, cacheFile, DOCUMENT_MODEL_FILENAME)
        } catch (e: Exception) {
            SdkLogger.e("[ModelDownloader] Failed to download model: ${e.message}")
            null
        }
    }

    /**
     * Clears all cached models.
     */
    fun clearCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        if (cacheDir.exists()) {
            // Bottom-up order deletes the files before their directory, so the directory itself
            // can also be removed.
            cacheDir.walkBottomUp().forEach { it.delete() }
            SdkLogger.i("[ModelDownloader] Cache cleared")
        }
    }

    /**
     * Clears the cached face model.
     */
    fun clearFaceModelCache(context: Context) {
        val cacheDir = File(context.cacheDir, CACHE_DIR)
        val cacheFile = File(cacheDir, FACE_MODEL_FILENAME)
        // Only the face model is removed; the document model stays cached.
        if (cacheFile.exists()) {
            cacheFile.delete()
            SdkLogger.i("[ModelDownloader] Face model cache cleared")
        }
    }
}

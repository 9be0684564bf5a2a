package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.DocumentType

object ImageProcessor {

    // Limits
    const val MAX_FILE_SIZE_BYTES = 10_485_760 // 10MB
    const val MAX_POA_IMAGE_SIZE_BYTES = 6_291_456 // 6MB
    const val MAX_POA_PDF_SIZE_BYTES = 15_728_640 // 15MB
    private const val UPLOAD_TARGET_SIZE_KB = 300
    private const val MIN_DIMENSION = 300
    private const val MAX_UPLOAD_WIDTH = 2500
    private const val MAX_UPLOAD_HEIGHT = 3000

    // Aspect ratios
    const val ID_CARD_ASPECT_RATIO = 1.586f
    const val PASSPORT_ASPECT_RATIO = 1.42f

    fun aspectRatio(documentType: DocumentType): Float = when (documentType) {
        DocumentType.PASSPORT -> PASSPORT_ASPECT_RATIO
        else -> ID_CARD_ASPECT_RATIO
    }

    /**
     * Prepare an image for document upload with aspect-ratio-based cropping.
     * Crops to document frame ratio, compresses to target size.
     */
    fun prepareForUpload(image: Bitmap, documentType: DocumentType): ByteArray? = try {
        val cropped = cropToDocumentFrame(image, aspectRatio(documentType))
        val compressed = compress(cropped, maxSizeKb = UPLOAD_TARGET_SIZE_KB)
        if (compressed == null) {
            SdkLogger.e("[ImageProcessor] Compression failed")
        }
        // The crop may be the caller's own bitmap, which is never recycled here.
        if (cropped != image && !cropped.isRecycled) cropped.recycle()
        compressed
    } catch (e: Exception) {
        SdkLogger.e("[ImageProcessor] prepareForUpload failed: ${e.message}")
        null
    }

    /**
     * Crop a bitmap to a specific aspect ratio, centered in the image.
     * Portrait images use the full width; landscape images use 80% of the height.
     */
    fun cropToDocumentFrame(
        image: Bitmap,
        aspectRatio: Float,
    ): Bitmap {
        val width = image.width.toFloat()
        val height = image.height.toFloat()

        val cropW: Float
        val cropH: Float
        if (height > width) {
            // Portrait: width-based cropping only
            cropW = width
            // Example: 1080x1920 at 1.586 gives a 1080x680 crop starting at y 619.
            cropH = cropW / aspectRatio
        } else {
            // Landscape: fit to height
            cropH = height * 0.80f // 10% margin top/bottom
            // Example: 1920x1080 at 1.586 gives cropH 864 and cropW 1370, starting at x 274 and y
            // 108.
            cropW = cropH * aspectRatio
        }

        val x = ((width - cropW) / 2f).toInt().coerceAtLeast(0)
        val y = ((height - cropH) / 2f).toInt().coerceAtLeast(0)
        // The centered offsets are floored and the size is clamped to what is left, so the
        // rectangle always fits the bitmap. A 1000x1000 image counts as landscape: cropH 800 gives
        // cropW 1268.8, so x becomes 0 and w 1000, and the crop ends up narrower than the ratio.
        val w = cropW.toInt().coerceAtMost(image.width - x)
        val h = cropH.toInt().coerceAtMost(image.height - y)

        return try {
            Bitmap.createBitmap(image, x, y, w, h)
        } catch (e: Exception) {
            SdkLogger.e("[ImageProcessor] cropToDocumentFrame failed: ${e.message}")
            // On failure the input itself is returned, so callers must compare before recycling.
            image
        }
    }

    /**
     * Compress a bitmap to JPEG under a target size in KB.
     * Uses a binary search over the JPEG quality to hit the target.
     */
    fun compress(image: Bitmap, maxSizeKb: Int): ByteArray? {
        // 300 KB gives a limit of 307200 bytes.
        val maxSizeBytes = maxSizeKb * 1024

        // First resize if too large
        val resized = resizeForUpload(image)

        // Try quality=100 first
        var result = compressToJpeg(resized, 100)
        if (result.size <= maxSizeBytes) {
            if (resized != image && !resized.isRecycled) resized.recycle()
            return result
        }

        // Binary search for optimal quality
        var lowQuality = 10
        var highQuality = 100

        // Check if quality=50 fits to pick the search range
        result = compressToJpeg(resized, 50)
        // The quality 50 probe halves the search range before the loop.
        if (result.size > maxSizeBytes) {
            highQuality = 50
        } else {
            lowQuality = 50
        }

        // Binary search until the quality range is narrow enough
        while (highQuality - lowQuality > 3) {
            val midQuality = (lowQuality + highQuality) / 2
            val midResult = compressToJpeg(resized, midQuality)

            if (midResult.size <= maxSizeBytes) {
                lowQuality = midQuality
                result = midResult
            } else {
                highQuality = midQuality
            }
        }

        // Only a bitmap created by resizeForUpload is recycled. The caller keeps ownership of
        // image.
        if (resized != image && !resized.isRecycled) resized.recycle()
        return result
    }

    /** Compress bitmap to JPEG byte array. */
    fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        return outputStream.toByteArray()
    }

    // --- Validation ---

    /** Check if the data size is within 10MB. */
    fun isFileSizeValid(data: ByteArray): Boolean = data.size <= MAX_FILE_SIZE_BYTES

    /**
     * Validate POA file size.
     * Uses fixed limits (6MB image, 15MB PDF) and returns the result with the limit in MB.
     */
    fun isPoaFileSizeValid(data: ByteArray, isPdf: Boolean): Pair<Boolean, Int> {
        val maxSize: Int
        val maxMb: Int

        maxSize = if (isPdf) MAX_POA_PDF_SIZE_BYTES else MAX_POA_IMAGE_SIZE_BYTES
        // The megabyte figures must stay in step with the byte constants above.
        maxMb = if (isPdf) 15 else 6

        return (data.size <= maxSize) to maxMb
    }

    /** Check if image dimensions are at least 300px in both width and height. */
    fun isImageDimensionsValid(bitmap: Bitmap): Boolean {
        return bitmap.width >= MIN_DIMENSION && bitmap.height >= MIN_DIMENSION
    }

    /** Check if image dimensions are at least 300px (decode bounds only, no full bitmap). */
    fun isImageDimensionsValid(data: ByteArray): Boolean? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        // Bounds-only decoding fills only the out fields. Non-positive values mean the bytes could
        // not be read as an image, which is reported as null rather than false.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return options.outWidth >= MIN_DIMENSION && options.outHeight >= MIN_DIMENSION
    }

    // --- File upload processing ---

    private const val MAX_FILE_UPLOAD_DIMENSION = 1200
    private const val FILE_UPLOAD_JPEG_QUALITY = 80
    private const val MIN_RESIZE_DIMENSION = 400

    /**
     * Resize a bitmap so its longest dimension maps to maxDimension px.
     * No-op if the bitmap is already within the limit.
     */
    internal fun resizeIfNeeded(bitmap: Bitmap, maxDimension: Int): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        if (longest <= maxDimension) return bitmap
        // Example: 4000x3000 with a limit of 1200 scales by 0.3 to 1200x900.
        val scale = maxDimension.toFloat() / longest
        val newWidth = (bitmap.width * scale).toInt()
        val newHeight = (bitmap.height * scale).toInt()
        return try {
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } catch (e: Exception) {
            SdkLogger.w("[ImageProcessor] resizeIfNeeded failed: ${e.message}")
            bitmap
        }
    }

    /**
     * Full file upload pipeline: resize to 1200px max dimension, compress to JPEG quality 80%.
     * Returns null on failure.
     */
    fun compressForFileUpload(bitmap: Bitmap): ByteArray? = try {
        val resized = resizeIfNeeded(bitmap, MAX_FILE_UPLOAD_DIMENSION)
        val result = compressToJpeg(resized, FILE_UPLOAD_JPEG_QUALITY)
        if (resized != bitmap && !resized.isRecycled) resized.recycle()
        result
    } catch (e: Exception) {
        SdkLogger.e("[ImageProcessor] compressForFileUpload failed: ${e.message}")
        null
    }

    /**
     * Decode an image with EXIF orientation correction, resize to max 2500x3000,
     * and re-compress to JPEG at 80% quality before uploading.
     * Returns the original data if decoding fails.
     */
    fun processForUpload(imageData: ByteArray): ByteArray = try {
        val bitmap = decodeBitmapWithOrientation(imageData)
        if (bitmap != null) {
            val resized = resizeForUpload(bitmap)
            val result = compressToJpeg(resized, 80)
            if (resized != bitmap && !resized.isRecycled) resized.recycle()
            // The decoded bitmap is created here and owned here, so it is always recycled.
            if (!bitmap.isRecycled) bitmap.recycle()
            result
        } else {
            // Undecodable input is passed through unchanged, so the result need not be JPEG.
            imageData
        }
    } catch (e: Exception) {
        SdkLogger.e("[ImageProcessor] processForUpload failed: ${e.message}")
        imageData
    }

    // --- Internal Helpers ---

    /** Decode byte array to bitmap and apply EXIF orientation correction. */
    private fun decodeBitmapWithOrientation(data: ByteArray): Bitmap? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null

        try {
            // The EXIF data is read from the same bytes. A missing tag counts as 1, meaning no
            // transform.
            val orientation = ExifInterface(ByteArrayInputStream(data)).getAttributeInt("Orientation", 1)
            val matrix = Matrix()
            when (orientation) {
                6 -> matrix.postRotate(90f)   // ROTATE_90
                3 -> matrix.postRotate(180f)  // ROTATE_180
                8 -> matrix.postRotate(270f)  // ROTATE_270
                2 -> matrix.preScale(-1f, 1f) // FLIP_HORIZONTAL
                4 -> matrix.preScale(1f, -1f) // FLIP_VERTICAL
                // preScale puts the mirror before the rotation in the combined matrix.
                5 -> { matrix.postRotate(90f); matrix.preScale(-1f, 1f) } // TRANSPOSE
                7 -> { matrix.postRotate(270f); matrix.preScale(-1f, 1f) } // TRANSVERSE
                else -> return bitmap // ORIENTATION_NORMAL or UNDEFINED
            }
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap && !bitmap.isRecycled) bitmap.recycle()
            return rotated
        } catch (e: Exception) {
            // On failure the decoded bitmap is returned without orientation correction.
            SdkLogger.w("[ImageProcessor] EXIF orientation correction failed: ${e.message}")
        }

        return bitmap
    }

    /** Resize a bitmap to fit within MAX_UPLOAD_WIDTH x MAX_UPLOAD_HEIGHT, preserving aspect ratio. */
    private fun resizeForUpload(bitmap: Bitmap): Bitmap {
        var result = bitmap

        // Width is capped first, then height, with the aspect ratio kept at each step. Example:
        // 4000x6000 becomes 2500x3750, then 2000x3000.
        if (result.width > MAX_UPLOAD_WIDTH) {
            val scale = MAX_UPLOAD_WIDTH.toFloat() / result.width.toFloat()
            val newHeight = (result.height * scale).toInt()
            val scaled = createScaledBitmap(result, MAX_UPLOAD_WIDTH, newHeight)
            // Only an intermediate bitmap made by the first step is recycled. The input is never
            // recycled here.
            if (result != bitmap && !result.isRecycled) result.recycle()
            result = scaled
        }

        if (result.height > MAX_UPLOAD_HEIGHT) {
            val scale = MAX_UPLOAD_HEIGHT.toFloat() / result.height.toFloat()
            val newWidth = (result.width * scale).toInt()
            val scaled = createScaledBitmap(result, newWidth, MAX_UPLOAD_HEIGHT)
            if (result != bitmap && !result.isRecycled) result.recycle()
            result = scaled
        }

        return result
    }

    /** Safe resize wrapper */
    private fun createScaledBitmap(source: Bitmap, width: Int, height: Int): Bitmap = try {
        Bitmap.createScaledBitmap(source, width, height, true)
    } catch (e: Exception) {
        SdkLogger.w("[ImageProcessor] createScaledBitmap failed: ${e.message}")
        // Returning the source keeps the pipeline going at the original size.
        source
    }
}

// Stand-in for androidx.camera.core.ImageProxy and ImageInfo (CameraX is not served here): one frame of
// the stand-in camera, held as a Bitmap.
package androidx.camera.core

import android.graphics.Bitmap

interface ImageInfo {
    /** Nanoseconds, like CameraX's sensor timestamp. */
    val timestamp: Long
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

internal class BitmapImageProxy(
    private val bitmap: Bitmap,
    override val imageInfo: ImageInfo,
    private val onClose: () -> Unit = {},
) : ImageProxy {
    private var closed = false
    override val width: Int get() = bitmap.width
    override val height: Int get() = bitmap.height

    override fun toBitmap(): Bitmap {
        check(!closed) { "Image is already closed" }
        return bitmap
    }

    override fun close() {
        if (closed) return
        closed = true
        onClose()
    }
}

// Stand-in for MediaPipe's com.google.mediapipe.framework.image.MPImage and BitmapImageBuilder
// (MediaPipe is not served here): an image wrapping a Bitmap.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(internal val bitmap: Bitmap) : AutoCloseable {
    /**
     * Releases nothing, unlike MediaPipe.
     */
    override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}

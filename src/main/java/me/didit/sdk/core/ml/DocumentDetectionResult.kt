/*
 * Holds one detected document box and its confidence, and derives frame coverage, aspect ratio and
 * orientation from its size.
 */
package me.didit.sdk.core.ml

internal data class DocumentDetectionResult(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
    val confidence: Float
) {
    fun coversEntireFrame(frameWidth: Float, frameHeight: Float): Boolean {
        val frameArea = frameWidth * frameHeight
        val boxArea = width * height
        // A non-positive frame area returns false; a 100x100 box in a 100x105 frame covers 0.952,
        // so the result is true.
        return frameArea > 0f && (boxArea / frameArea) > 0.9f
    }

    val aspectRatio: Float get() = if (height > 0) width / height else 0f

    val isVertical: Boolean get() = height > width
}

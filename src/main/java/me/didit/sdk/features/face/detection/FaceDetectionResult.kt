package me.didit.sdk.features.face.detection

import android.graphics.RectF

/**
 * Result of on-device face detection.
 */
data class FaceDetectionResult(
    /**
     * Bounding box of the detected face.
     */
    val boundingBox: RectF,

    /**
     * Detection confidence score.
     */
    val confidence: Float,

    /**
     * List of facial keypoints.
     */
    val keypoints: List<FaceKeypoint>
) {
    /**
     * Calculate face area as percentage of image area.
     *
     * @param imageWidth Image width in pixels
     * @param imageHeight Image height in pixels
     * @return Face area percentage (0.0-1.0)
     */
    fun areaPercentage(imageWidth: Float, imageHeight: Float): Float {
        // A zero or negative image size returns 0 instead of dividing by zero.
        if (imageWidth <= 0 || imageHeight <= 0) return 0f
        val faceWidth = boundingBox.width()
        val faceHeight = boundingBox.height()
        // Not clamped: a 200x300 box in a 1000x1000 image gives 0.06, but a box larger than the
        // image gives more than 1.0.
        return (faceWidth * faceHeight) / (imageWidth * imageHeight)
    }

    /**
     * Check if the face is considered invalid for capture.
     *
     * A face is invalid if:
     * 1. Bounding box covers > 90% of frame (too close)
     * 2. Height > Width (vertical orientation)
     * 3. In Portrait mode, top is close to Top AND height covers most of the screen (from top to bottom)
     *
     * @param imageWidth Image width in pixels
     * @param imageHeight Image height in pixels
     * @return true if face covers entire frame or is otherwise invalid
     */
    fun isInvalidForCapture(imageWidth: Float, imageHeight: Float): Boolean {
        // 1. 90% Rule (too close)
        if (coversEntireFrame(imageWidth, imageHeight)) return true

        // 2. Orientation Rule
        if (boundingBox.height() > boundingBox.width()) return true

        // 3. Full Height Rule (Portrait mode specific)
        val marginThreshold = imageHeight * 0.2f
        // In a 1000-high portrait image, the threshold is 200, so a box starting above y=200 and
        // taller than 800 is rejected.
        if (boundingBox.top < marginThreshold &&
            boundingBox.height() > (imageHeight - marginThreshold) &&
            imageHeight > imageWidth) {
            return true
        }

        return false
    }

    /**
     * Check if face covers nearly the entire frame (> 90%).
     * This indicates the user is too close to the camera.
     *
     * @param imageWidth Image width in pixels
     * @param imageHeight Image height in pixels
     * @return true if face covers more than 90% of both dimensions
     */
    fun coversEntireFrame(imageWidth: Float, imageHeight: Float): Boolean {
        // Face covers more than 90% of both width AND height
        return boundingBox.height() > imageHeight * 0.9f && boundingBox.width() > imageWidth * 0.9f
    }

    /**
     * Get face center as normalized coordinates.
     *
     * @param imageWidth Image width in pixels
     * @param imageHeight Image height in pixels
     * @return Pair of (centerX, centerY) normalized 0.0-1.0
     */
    fun normalizedCenter(imageWidth: Float, imageHeight: Float): Pair<Float, Float> {
        // A zero-size image yields (0, 0), the same value as a face centred at the top-left
        // corner.
        if (imageWidth <= 0 || imageHeight <= 0) return Pair(0f, 0f)
        // Not clamped: a box centre outside the image gives values below 0 or above 1.
        return Pair(
            boundingBox.centerX() / imageWidth,
            boundingBox.centerY() / imageHeight
        )
    }
}

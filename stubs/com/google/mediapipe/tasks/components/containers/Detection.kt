// Stand-in for MediaPipe's com.google.mediapipe.tasks.components.containers Detection, Category and
// NormalizedKeypoint (MediaPipe is not served here).
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF
import java.util.Optional

/**
 * Only the score is kept; MediaPipe's Category also carries an index, a category name and a
 * display name.
 */
class Category(private val score: Float) {
    fun score(): Float = score
}

class NormalizedKeypoint(private val x: Float, private val y: Float) {
    fun x(): Float = x
    fun y(): Float = y
}

class Detection(
    private val categories: List<Category>,
    private val boundingBox: RectF,
    private val keypoints: List<NormalizedKeypoint>? = null,
) {
    fun categories(): List<Category> = categories
    fun boundingBox(): RectF = boundingBox
    fun keypoints(): Optional<List<NormalizedKeypoint>> = Optional.ofNullable(keypoints)
}

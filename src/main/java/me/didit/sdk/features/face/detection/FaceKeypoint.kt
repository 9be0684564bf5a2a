/*
 * Holds one facial landmark as a labelled x, y point, with constants giving the indices of six
 * named landmarks.
 */
package me.didit.sdk.features.face.detection

/**
 * Facial keypoint.
 */
data class FaceKeypoint(
    val x: Float,
    val y: Float,
    val label: String
) {
    companion object {
        // Keypoint indices
        const val RIGHT_EYE_INDEX = 0
        const val LEFT_EYE_INDEX = 1
        const val NOSE_TIP_INDEX = 2
        const val MOUTH_CENTER_INDEX = 3
        const val RIGHT_EAR_INDEX = 4
        const val LEFT_EAR_INDEX = 5
    }
}

package me.didit.sdk.core.ml

/**
 * Configuration for detection requirements.
 */
data class DetectionConfig(
    /** Number of position detections required */
    val requiredPositionCount: Int,
    /** Number of quality detections required */
    val requiredQualityCount: Int,
    /** Threshold for motion stability */
    val stabilityThreshold: Float,
    /** Minimum stable time (seconds) */
    val minimumStableTime: Double,
    /** Size of the stability window */
    val stabilityWindowSize: Int
) {
    /**
     * Passports need fewer position and quality detections, a shorter stable time and a smaller
     * window than ID cards, with a looser stability threshold.
     */
    companion object {
        /** Config for ID cards */
        val ID_CARD = DetectionConfig(
            requiredPositionCount = 8,
            requiredQualityCount = 6,
            stabilityThreshold = 0.02f,
            minimumStableTime = 1.2,
            stabilityWindowSize = 6
        )

        /** Config for passports */
        val PASSPORT = DetectionConfig(
            requiredPositionCount = 5,
            requiredQualityCount = 4,
            stabilityThreshold = 0.035f,
            minimumStableTime = 0.8,
            stabilityWindowSize = 4
        )
    }
}

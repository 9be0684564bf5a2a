package me.didit.sdk.core.ml

/**
 * Detection states for UI updates.
 */
sealed class DetectionState {
    data object Loading : DetectionState()       // Loading model
    data object NoDocument : DetectionState()    // No document detected
    data object Scanning : DetectionState()      // Document detected, scanning
    data object Aligned : DetectionState()       // Document is aligned
    data object Ready : DetectionState()         // Stable and ready for capture
    /**
     * Detected and Error carry data and compare by their values; the other states are singletons.
     */
    data class Detected(val closenessScore: Float) : DetectionState()  // Detection with score
    data object Captured : DetectionState()      // Capture complete
    data class Error(val fallbackToManual: Boolean) : DetectionState()
}

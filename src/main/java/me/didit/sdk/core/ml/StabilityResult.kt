/*
 * Outcome of a stability check: too few frames so far, stable, or unstable with maxDiff.
 */
package me.didit.sdk.core.ml

/**
 * Result class for stability check.
 */
sealed class StabilityResult {
    data class NeedMoreFrames(val current: Int, val required: Int) : StabilityResult()
    data class Stable(val maxDiff: Float) : StabilityResult()
    data class Unstable(val maxDiff: Float) : StabilityResult()
}

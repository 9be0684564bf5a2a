/*
 * Scores the centre of a detected document box for capture quality. analyze trims a 20% inset from
 * each side, clamps the region to the bitmap and copies its pixels. It then runs separate passes
 * for luma statistics, Laplacian variance, near-white glare, luma range and mean Laplacian
 * magnitude. These feed a 0..100 weighted confidence and a stricter pass/fail gate, and on failure
 * determineIssue picks one instruction by a fixed priority.
 */
package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Luma and Laplacian heuristics that score a capture region (sharpness, brightness, glare, contrast).
 */
internal object ImageQualityAnalyzer {
    /**
     * Laplacian variance at which normalizedBlur reaches 1; a variance of 25 gives 0.5.
     */
    private const val BLUR_THRESHOLD = 50f
    private const val BRIGHTNESS_MIN = 40f
    private const val BRIGHTNESS_MAX = 230f
    private const val GLARE_PIXEL_THRESHOLD = 248
    private const val GLARE_MAX_RATIO = 0.15f
    private const val OVEREXPOSURE_MAX = 0.1f
    private const val CONTRAST_MIN = 0.4f
    /**
     * Edge normalization divides by twice this, so a mean Laplacian magnitude of 20 or more scores
     * full.
     */
    private const val EDGE_STRENGTH_MIN = 10f

    private const val BLUR_SCORE_THRESHOLD = 0.15f

    private const val MIN_CONFIDENCE = 40f

    /**
     * Below this normalized blur, BLURRY outranks darkness when brightness exceeds 100.
     */
    private const val SEVERE_BLUR_THRESHOLD = 0.08f
    /**
     * isGood requires average luma above this, which is stricter than the 40..230 range that only
     * affects the score.
     */
    private const val SUFFICIENT_LIGHT_THRESHOLD = 120f

    /**
     * The six weights sum to 1.0, so qualityScore stays within 0..1 and confidence within 0..100.
     */
    private const val BLUR_WEIGHT = 0.25f
    private const val BRIGHTNESS_WEIGHT = 0.20f
    private const val GLARE_WEIGHT = 0.15f
    private const val CONTRAST_WEIGHT = 0.15f
    private const val EDGE_WEIGHT = 0.15f
    private const val OVEREXPOSURE_WEIGHT = 0.10f

    private const val ANALYSIS_INSET = 0.2f

    fun analyze(bitmap: Bitmap, detectionRect: Rect): QualityResult {
        // A 100x50 box gives insets of 20 and 10, leaving a centred 60x30 region to sample.
        val insetX = (detectionRect.width() * ANALYSIS_INSET).toInt()
        val insetY = (detectionRect.height() * ANALYSIS_INSET).toInt()
        val regionLeft = detectionRect.left + insetX
        val regionTop = detectionRect.top + insetY
        val regionRight = detectionRect.right - insetX
        val regionBottom = detectionRect.bottom - insetY

        // Clamping keeps getPixels inside the bitmap: a box partly off-screen shrinks, and one
        // fully off-screen gives zero or negative size.
        val safeRegion = Rect(
            max(0, regionLeft),
            max(0, regionTop),
            min(bitmap.width, regionRight),
            min(bitmap.height, regionBottom)
        )

        // This check also guarantees at least 3x3 pixels, which the Laplacian passes need to have
        // an interior.
        if (safeRegion.width() <= 2 || safeRegion.height() <= 2) {
            return QualityResult(false, 0f, 0f, 0f, 0f, 0f, 0f, 0f, InstructionMessage.PLACE_DOCUMENT)
        }

        val width = safeRegion.width()
        val height = safeRegion.height()
        val pixels = IntArray(width * height)
        // A stride equal to width packs the rows contiguously, so pixel (x, y) sits at y * width +
        // x.
        bitmap.getPixels(pixels, 0, width, safeRegion.left, safeRegion.top, width, height)

        val brightnessResult = analyzeBrightness(pixels)
        val blurScore = analyzeBlur(pixels, width, height)
        val glareScore = analyzeGlare(pixels)
        val contrastScore = analyzeContrast(pixels)
        val edgeStrength = analyzeEdgeStrength(pixels, width, height)

        val brightnessOk = brightnessResult.average in BRIGHTNESS_MIN..BRIGHTNESS_MAX
        val glareOk = glareScore <= GLARE_MAX_RATIO
        val notOverexposed = brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX

        // Each component is capped at 1, so a single metric contributes at most its own weight.
        val normalizedBlur = min(blurScore / BLUR_THRESHOLD, 1f)
        val normalizedEdge = min(edgeStrength / (EDGE_STRENGTH_MIN * 2), 1f)
        val normalizedContrast = min(contrastScore / CONTRAST_MIN, 1f)

        // Example: blur, edge and contrast each at 0.5 with all three flags true gives 0.125 + 0.2
        // + 0.075 + 0.075 + 0.1 + 0.15 = 0.725, a confidence of 72.5.
        val qualityScore =
            normalizedBlur * BLUR_WEIGHT +
                    (if (brightnessOk) 1f else 0f) * BRIGHTNESS_WEIGHT +
                    normalizedEdge * EDGE_WEIGHT +
                    normalizedContrast * CONTRAST_WEIGHT +
                    (if (notOverexposed) 1f else 0f) * OVEREXPOSURE_WEIGHT +
                    (if (glareOk) 1f else 0f) * GLARE_WEIGHT

        val confidenceScore = qualityScore * 100f

        // A high weighted score alone is not enough, because each hard limit must also pass; good
        // lighting cannot offset blur below 0.15.
        val isGood = confidenceScore > MIN_CONFIDENCE &&
                brightnessResult.average > SUFFICIENT_LIGHT_THRESHOLD &&
                brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX &&
                normalizedBlur >= BLUR_SCORE_THRESHOLD &&
                glareScore <= GLARE_MAX_RATIO

        val issueToReport = if (!isGood) {
            determineIssue(normalizedBlur, brightnessResult.average, brightnessResult.overexposedRatio, glareScore)
        } else null

        return QualityResult(
            isGood = isGood,
            confidence = confidenceScore,
            avgBrightness = brightnessResult.average,
            blurScore = normalizedBlur,
            glareRatio = glareScore,
            overexposedRatio = brightnessResult.overexposedRatio,
            contrastScore = contrastScore,
            edgeStrength = edgeStrength,
            issue = issueToReport
        )
    }

    /**
     * Checks run in priority order and return the first match. HOLD_STILL comes back when none
     * match, for example at brightness exactly 120 or with a low score despite passing every
     * limit.
     */
    private fun determineIssue(
        blurScore: Float,
        brightness: Float,
        overexposedRatio: Float,
        glareRatio: Float
    ): InstructionMessage {
        return when {
            // Only very severe blur in adequate light outranks darkness; milder blur is reported
            // after the lighting checks.
            blurScore < SEVERE_BLUR_THRESHOLD && brightness > 100f -> InstructionMessage.BLURRY
            brightness < SUFFICIENT_LIGHT_THRESHOLD -> InstructionMessage.TOO_DARK
            overexposedRatio > OVEREXPOSURE_MAX -> InstructionMessage.TOO_BRIGHT
            blurScore < BLUR_SCORE_THRESHOLD -> InstructionMessage.BLURRY
            glareRatio > GLARE_MAX_RATIO -> InstructionMessage.GLARE
            else -> InstructionMessage.HOLD_STILL
        }
    }

    /**
     * Channels are unpacked from ARGB ints with alpha ignored, and only fully saturated luma
     * counts as overexposed.
     */
    private fun analyzeBrightness(pixels: IntArray): BrightnessResult {
        var sum = 0.0
        var overexposedCount = 0

        for (c in pixels) {
            val b = (c and 0xFF)
            val g = (c shr 8) and 0xFF
            val r = (c shr 16) and 0xFF
            val lum = (0.299f * r + 0.587f * g + 0.114f * b)

            sum += lum
            if (lum >= 255f) overexposedCount++
        }

        val average = if (pixels.isNotEmpty()) (sum / pixels.size).toFloat() else 0f
        val overexposedRatio = if (pixels.isNotEmpty()) overexposedCount.toFloat() / pixels.size else 0f

        return BrightnessResult(average, overexposedRatio)
    }

    /**
     * Computes the variance of the 4-neighbour Laplacian over interior pixels, sampled from the
     * green channel only; sharp detail spreads the values widely while blur keeps them near zero.
     */
    private fun analyzeBlur(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f

        var laplacianSum = 0.0
        var laplacianSqSum = 0.0
        var count = 0

        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val center = (pixels[y * width + x] shr 8) and 0xFF
                val top = (pixels[(y - 1) * width + x] shr 8) and 0xFF
                val bottom = (pixels[(y + 1) * width + x] shr 8) and 0xFF
                val left = (pixels[y * width + (x - 1)] shr 8) and 0xFF
                val right = (pixels[y * width + (x + 1)] shr 8) and 0xFF

                val lap = (top + bottom + left + right - 4 * center).toDouble()
                laplacianSum += lap
                laplacianSqSum += lap * lap
                count++
            }
        }

        if (count == 0) return 0f

        val mean = laplacianSum / count
        // Variance is taken as the mean of squares minus the squared mean; abs keeps rounding from
        // returning a tiny negative value.
        val variance = laplacianSqSum / count - mean * mean

        return abs(variance.toFloat())
    }

    private fun analyzeGlare(pixels: IntArray): Float {
        var brightPixels = 0

        for (c in pixels) {
            val b = (c and 0xFF)
            val g = (c shr 8) and 0xFF
            val r = (c shr 16) and 0xFF
            // Luma is truncated to Int before the comparison, so 247.9 does not count as glare.
            val lum = (0.299f * r + 0.587f * g + 0.114f * b).toInt()

            if (lum >= GLARE_PIXEL_THRESHOLD) brightPixels++
        }

        return if (pixels.isNotEmpty()) brightPixels.toFloat() / pixels.size else 0f
    }

    private fun analyzeContrast(pixels: IntArray): Float {
        var minLum = 255f
        var maxLum = 0f

        for (c in pixels) {
            val b = (c and 0xFF)
            val g = (c shr 8) and 0xFF
            val r = (c shr 16) and 0xFF
            val lum = (0.299f * r + 0.587f * g + 0.114f * b)

            if (lum < minLum) minLum = lum
            if (lum > maxLum) maxLum = lum
        }

        // The spread between the darkest and brightest luma is scaled to 0..1, so one extreme
        // pixel at each end is enough to reach 1.
        return (maxLum - minLum) / 255f
    }

    /**
     * Takes the mean absolute Laplacian on green with the same kernel as analyzeBlur, measuring
     * average edge magnitude rather than its spread.
     */
    private fun analyzeEdgeStrength(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f

        var edgeSum = 0.0
        var count = 0

        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val center = (pixels[y * width + x] shr 8) and 0xFF
                val top = (pixels[(y - 1) * width + x] shr 8) and 0xFF
                val bottom = (pixels[(y + 1) * width + x] shr 8) and 0xFF
                val left = (pixels[y * width + (x - 1)] shr 8) and 0xFF
                val right = (pixels[y * width + (x + 1)] shr 8) and 0xFF

                val gradient = abs(top + bottom + left + right - 4 * center)
                edgeSum += gradient
                count++
            }
        }

        return if (count > 0) (edgeSum / count).toFloat() else 0f
    }

    data class BrightnessResult(
        val average: Float,
        val overexposedRatio: Float
    )
}

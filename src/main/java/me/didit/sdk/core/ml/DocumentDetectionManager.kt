/*
 * Runs a camera-frame loop that finds an identity document, guides the user into an on-screen
 * guide frame, and fires an auto-capture once the document holds still with good image quality.
 * initialize must finish first: it loads the model, starts the engine and sets the engine's result
 * callback, and only then does processFrame pass frames to it. Each result goes through
 * handleDetectionResult and processDetection, which map the box into view coordinates, grade its
 * position, check it across a sliding window of recent results, and then check image quality on
 * the stored bitmap. Counters, a stable-start time and the history persist across frames and are
 * cleared when a gate fails, while the caller must set viewWidth, viewHeight and guideFrame before
 * position feedback can pass.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import me.didit.sdk.core.utils.SdkLogger

/**
 * Document detection and stabilized auto-capture driver.
 *
 * This class owns the detector engine, the frame loop, the stability/quality
 * gates, and the driver state the UI observes. The image filter that decides
 * the auto-capture gate is [ImageQualityAnalyzer].
 *
 * Both [positionCounter] (position stability) and [qualityCounter] (image
 * quality stability) must reach the required counts for auto-capture.
 *
 * Coordinate conversion uses the center-crop inverse of the camera preview.
 */
internal class DocumentDetectionManager {

    /**
     * Phase observed by the UI; processDetection writes it through updateState, while initialize,
     * capture and reset assign it directly.
     */
    private val _state = MutableStateFlow<DetectionState>(DetectionState.Loading)
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    /**
     * Takes only the values 0, 0.3 and 1 from getPositionFeedback, or 0 when no document is seen;
     * only 1 lets a frame reach the stability and quality gates.
     */
    private val _closenessScore = MutableStateFlow(0f)
    val closenessScore: StateFlow<Float> = _closenessScore.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _currentInstruction = MutableStateFlow(InstructionMessage.LOADING)
    val currentInstruction: StateFlow<InstructionMessage> = _currentInstruction.asStateFlow()

    /**
     * Null when no document is detected, and an empty RectF when the view or frame size is not yet
     * positive.
     */
    private val _detectedBoundingBoxInViewCoords = MutableStateFlow<RectF?>(null)
    val detectedBoundingBoxInViewCoords: StateFlow<RectF?> = _detectedBoundingBoxInViewCoords.asStateFlow()

    /** Seconds the UI waits before offering manual capture. */
    val manualButtonDelay: Double = 5.0

    /**
     * Picks PLACE_DOCUMENT_BACK over PLACE_DOCUMENT whenever the placement prompt is shown.
     */
    var isBackSide: Boolean = false

    /** True for passports. Switches [config] to the passport thresholds. */
    var isPassport: Boolean = false
        set(value) {
            field = value
            // Swapping config changes the stability window, thresholds, required counts and
            // minimum time; getPositionFeedback also reads isPassport directly for aspect ratio
            // and tolerance.
            config = if (value) DetectionConfig.PASSPORT else DetectionConfig.ID_CARD
        }

    /**
     * Stays null until initialize fully succeeds and again after cleanup, so processFrame drops
     * frames in those periods.
     */
    private var detector: DocumentDetectorEngine? = null

    /**
     * Set only on model or engine failure; stays null when no engine could be created at all.
     */
    var autoDetectionFailureReason: String? = null
        private set

    var isAutoDetectionEnabled: Boolean = false
        private set

    /**
     * Invoked once per auto-capture, after the captured state is published and before counters are
     * cleared.
     */
    var onAutoCapture: (() -> Unit)? = null

    var onInstructionChange: ((InstructionMessage) -> Unit)? = null

    private var config: DetectionConfig = DetectionConfig.ID_CARD

    /**
     * Expected width-to-height ratios, compared relatively: an ID card accepts about 1.348 to
     * 1.824 (0.15 tolerance), a passport about 1.065 to 1.775 (0.25 tolerance).
     */
    private val passportAspectRatio = 1.42f
    private val idCardAspectRatio = 1.586f
    private val aspectRatioTolerance = 0.15f

    /**
     * Sliding window of recent results for the stability check; position or quality failures keep
     * it, only capture, reset and cleanup clear it.
     */
    private val detectionHistory = mutableListOf<DocumentDetectionResult>()

    // Stability counters
    private var positionCounter: Int = 0
    /**
     * Counts good-quality frames; a single poor frame resets it to 0, so required counts must be
     * met without a break.
     */
    private var qualityCounter: Int = 0
    /**
     * 0 means the stable timer has not started; it starts at the first stable frame.
     */
    private var stableStartTime: Long = 0L

    // Last frame bitmap for the quality gate
    private var lastBitmap: Bitmap? = null

    /**
     * Converts elapsed milliseconds to seconds, e.g. 1500 ms gives 1.5 s against
     * config.minimumStableTime.
     */
    private fun hasElapsedMinimumStableTime(): Boolean {
        if (stableStartTime == 0L) return false
        val elapsed = (System.currentTimeMillis() - stableStartTime) / 1000.0
        return elapsed >= config.minimumStableTime
    }

    /**
     * Preview view size in pixels; both must be positive or every box maps to an empty rect.
     */
    var viewWidth: Float = 0f
    var viewHeight: Float = 0f

    /**
     * Target rectangle in the same view coordinates as the mapped detection box.
     */
    var guideFrame: RectF = RectF()

    suspend fun initialize(context: Context) {
        autoDetectionFailureReason = null
        // Without an engine the manager stays disabled in the Error state, which leaves capture to
        // the manual path.
        val engine = DocumentDetectorEngineLoader.create() ?: run {
            // No automatic detection — capture is manual-only
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(true)
            return
        }
        _state.value = DetectionState.Loading
        _currentInstruction.value = InstructionMessage.LOADING

        try {
            // Model lookup runs off the main thread; a null file is treated as a download failure.
            val modelFile = withContext(Dispatchers.IO, DocumentDetectionManagerInitializeEnsureModelAvailable(context))
            if (modelFile == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("SampleKit", "[DetectionManager] Model download failed")
                }
                autoDetectionFailureReason = "Document detection model download failed"
                isAutoDetectionEnabled = false
                _state.value = DetectionState.Error(true)
                return
            }

            // Engine setup also runs on IO; any exception it throws lands in the catch below.
            withContext(Dispatchers.IO, DocumentDetectionManagerInitializeEngine(engine, modelFile, context))

            // The callback is wired before detector is assigned, so the engine can report results
            // as soon as frames start arriving.
            engine.onDetectionResult = DocumentDetectionManagerInitializeForwardDetectionResult(this)

            // Assigned only after setup succeeded, so processFrame never uses a half-initialized
            // engine.
            detector = engine
            isAutoDetectionEnabled = true
            _state.value = DetectionState.Ready
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
            if (SdkLogger.isEnabled) {
                Log.i("SampleKit", "[DetectionManager] Initialized successfully (GPU: ${engine.isUsingGPU})")
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("SampleKit", "[DetectionManager] Initialization failed: " + e.message)
            }
            // Falls back to the exception's class name when it carries no message.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(true)
        }
    }

    /**
     * Hands one camera frame to the detector; results come back through
     * [handleDetectionResult].
     */
    fun processFrame(bitmap: Bitmap, timestamp: Long, frameWidth: Float, frameHeight: Float, rotation: Int = 0) {
        // Frames are ignored without feedback while auto-detection is off or the engine is absent.
        if (isAutoDetectionEnabled) {
            val detector = detector
            if (detector != null) {
                // Kept so the quality gate can crop the bitmap when the asynchronous result comes
                // back.
                lastBitmap = bitmap
                detector.detectAsync(bitmap, timestamp, bitmap.width.toFloat(), bitmap.height.toFloat(), rotation)
                return
            }
        }
    }

    internal fun handleDetectionResult(result: DocumentDetectionResult?, frameWidth: Float, frameHeight: Float) {
        // A frame with no document clears the UI feedback and counters but keeps history, so
        // stability can resume quickly.
        if (result == null) {
            updateState(DetectionState.NoDocument)
            _closenessScore.value = 0f
            _isScanning.value = false
            _detectedBoundingBoxInViewCoords.value = null
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
            resetCountersButKeepHistory()
            return
        }
        processDetection(result, frameWidth, frameHeight)
    }

    private fun processDetection(result: DocumentDetectionResult, frameWidth: Float, frameHeight: Float) {
        val viewBox = transformToViewCoordinates(result, frameWidth, frameHeight)
        _detectedBoundingBoxInViewCoords.value = viewBox
        val (instruction, closeness) = getPositionFeedback(viewBox, result)
        _closenessScore.value = closeness

        // Any misplaced box restarts counters and the timer; history is kept.
        if (closeness < 1f) {
            updateState(DetectionState.Detected(closeness))
            _isScanning.value = false
            _currentInstruction.value = instruction
            resetCountersButKeepHistory()
            return
        }

        when (checkDocumentStability(result, frameWidth, frameHeight)) {
            is StabilityResult.NeedMoreFrames -> {
                updateState(DetectionState.Aligned)
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                return
            }
            is StabilityResult.Unstable -> {
                updateState(DetectionState.Detected(closeness))
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                resetCountersButKeepHistory()
                return
            }
            is StabilityResult.Stable -> Unit
        }

        // Starts the minimum-stable-time clock only on the first stable frame of a run.
        if (stableStartTime == 0L) {
            stableStartTime = System.currentTimeMillis()
        }

        // The first stable frame only counts position; quality is analysed from the second one on.
        positionCounter++
        if (positionCounter > 1) {
            val bitmap = lastBitmap
            if (bitmap != null) {
                // The rect uses raw detector coordinates in bitmap space, clamped to the bitmap;
                // e.g. originX -5 with width 100 on an 80-pixel-wide bitmap gives left 0 and right
                // 80.
                val rect = Rect(
                    result.originX.toInt(),
                    result.originY.toInt(),
                    (result.originX + result.width).toInt(),
                    (result.originY + result.height).toInt(),
                )
                rect.left = max(0, rect.left)
                rect.top = max(0, rect.top)
                rect.right = min(bitmap.width, rect.right)
                rect.bottom = min(bitmap.height, rect.bottom)

                val quality = ImageQualityAnalyzer.analyze(bitmap, rect)
                if (quality.isGood) {
                    qualityCounter++
                    updateState(DetectionState.Scanning)
                    _isScanning.value = true
                    _currentInstruction.value = InstructionMessage.HOLD_STILL
                } else {
                    updateState(DetectionState.Aligned)
                    _isScanning.value = false
                    // Shows the analyzer's specific issue when it gives one, otherwise the
                    // hold-still prompt.
                    _currentInstruction.value = quality.issue ?: InstructionMessage.HOLD_STILL
                    qualityCounter = 0
                }
            }
        } else {
            updateState(DetectionState.Aligned)
            _currentInstruction.value = InstructionMessage.HOLD_STILL
        }

        // Capture needs both counters and the minimum time; for example, reaching the counts
        // before enough time passes waits for later frames.
        val countersReached = positionCounter >= config.requiredPositionCount &&
            qualityCounter >= config.requiredQualityCount
        val stableLongEnough = hasElapsedMinimumStableTime()
        if (countersReached && stableLongEnough) {
            triggerAutoCapture()
        }
    }

    private fun checkDocumentStability(
        result: DocumentDetectionResult,
        frameWidth: Float,
        frameHeight: Float,
    ): StabilityResult {
        detectionHistory.add(result)
        // Drops the oldest entries so the window never exceeds config.stabilityWindowSize.
        while (detectionHistory.size > config.stabilityWindowSize) {
            detectionHistory.removeAt(0)
        }
        // Needs at least three results, including the current one, before comparing movement.
        if (detectionHistory.size < 3) {
            return StabilityResult.NeedMoreFrames(detectionHistory.size, 3)
        }

        // Compare every earlier frame in the window with the newest one, relative to frame size
        var maxMovement = 0f
        // Deltas are fractions of frame size; e.g. a 20-pixel shift of originX in a
        // 1000-pixel-wide frame gives dx 0.02.
        for (i in 0 until detectionHistory.size - 1) {
            val previous = detectionHistory[i]
            val dx = abs(previous.originX - result.originX) / frameWidth
            val dy = abs(previous.originY - result.originY) / frameHeight
            val dw = abs(previous.width - result.width) / frameWidth
            val dh = abs(previous.height - result.height) / frameHeight
            val movement = max(max(dx, dy), max(dw, dh))
            if (movement > maxMovement) {
                maxMovement = movement
            }
            // One component at or over the threshold makes the frame unstable, returning the
            // largest movement found so far.
            if (dx >= config.stabilityThreshold || dy >= config.stabilityThreshold ||
                dw >= config.stabilityThreshold || dh >= config.stabilityThreshold
            ) {
                return StabilityResult.Unstable(maxMovement)
            }
        }
        return StabilityResult.Stable(maxMovement)
    }

    /** Returns the instruction for the box's position in the guide frame and its closeness score. */
    private fun getPositionFeedback(box: RectF, result: DocumentDetectionResult): Pair<InstructionMessage, Float> {
        val expectedAspectRatio = if (isPassport) passportAspectRatio else idCardAspectRatio
        // Uses the detector's own ratio when the mapped box has no height, e.g. when view size is
        // unknown.
        val aspectRatio = if (box.height() > 0f) box.width() / box.height() else result.aspectRatio
        val tolerance = aspectRatioTolerance + if (isPassport) 0.1f else 0f
        // Example: a 300x200 box has ratio 1.5; for an ID card |1.5 - 1.586| / 1.586 is about
        // 0.054, under 0.15, so it passes.
        if (abs(aspectRatio - expectedAspectRatio) / expectedAspectRatio > tolerance) {
            return InstructionMessage.PLACE_DOCUMENT to 0.3f
        }

        val guideArea = guideFrame.width() * guideFrame.height()
        if (guideArea <= 0f) {
            return InstructionMessage.PLACE_DOCUMENT to 0.3f
        }
        val boxArea = box.width() * box.height()

        // Size limits are asymmetric: width may exceed the guide by 5%, height by 10%, and too big
        // is checked before too small.
        val tooBig = box.width() > guideFrame.width() * 1.05f || box.height() > guideFrame.height() * 1.1f
        // Example: guide 400x250 has area 100000; a 300x150 box (45000) is under half, so the user
        // is told to move closer.
        val tooSmall = boxArea < guideArea * 0.5f
        if (tooBig) {
            return InstructionMessage.MOVE_AWAY to 0f
        }
        if (tooSmall) {
            return InstructionMessage.MOVE_CLOSER to 0f
        }

        // Looser margins while the box sits above the guide's bottom edge
        val horizontalTolerance: Float
        val verticalTolerance: Float
        // A box ending above the guide's bottom edge gets 20% margins on both axes; otherwise 10%
        // horizontally and 15% vertically.
        if (box.bottom < guideFrame.bottom) {
            horizontalTolerance = 0.2f
            verticalTolerance = 0.2f
        } else {
            horizontalTolerance = 0.1f
            verticalTolerance = 0.15f
        }

        val leftGap = box.left - guideFrame.left
        val rightGap = guideFrame.right - box.right
        // Only positive gaps count, so a box overlapping past a guide edge is limited by the size
        // check; e.g. a 400-wide guide at 10% allows a 40-pixel left gap.
        val maxHorizontalGap = guideFrame.width() * horizontalTolerance
        if (leftGap > maxHorizontalGap) {
            return InstructionMessage.MOVE_RIGHT to 0f
        }
        if (rightGap > maxHorizontalGap) {
            return InstructionMessage.MOVE_LEFT to 0f
        }

        val topGap = box.top - guideFrame.top
        val bottomGap = guideFrame.bottom - box.bottom
        val maxVerticalGap = guideFrame.height() * verticalTolerance
        if (topGap > maxVerticalGap) {
            return InstructionMessage.MOVE_DOWN to 0f
        }
        if (bottomGap > maxVerticalGap) {
            return InstructionMessage.MOVE_UP to 0f
        }

        // The only path that returns closeness 1, which unlocks the stability gate.
        return InstructionMessage.HOLD_STILL to 1f
    }

    /** Rotates the box into the upright frame; returns the box and the rotated frame width/height. */
    private fun rotateBoundingBox(
        result: DocumentDetectionResult,
        frameWidth: Float,
        frameHeight: Float,
        rotation: Int,
    ): Triple<DocumentDetectionResult, Float, Float> {
        // Example for 90: frame 640x480, box at (10,20) sized 100x50 becomes origin (410,10) sized
        // 50x100 in a 480x640 frame.
        return when (rotation) {
            90 -> Triple(
                result.copy(
                    originX = frameHeight - result.originY - result.height,
                    originY = result.originX,
                    width = result.height,
                    height = result.width,
                ),
                frameHeight,
                frameWidth,
            )
            180 -> Triple(
                result.copy(
                    originX = frameWidth - result.originX - result.width,
                    originY = frameHeight - result.originY - result.height,
                ),
                frameWidth,
                frameHeight,
            )
            270 -> Triple(
                result.copy(
                    originX = result.originY,
                    originY = frameWidth - result.originX - result.width,
                    width = result.height,
                    height = result.width,
                ),
                frameHeight,
                frameWidth,
            )
            else -> Triple(result, frameWidth, frameHeight)
        }
    }

    private fun transformToViewCoordinates(result: DocumentDetectionResult, frameWidth: Float, frameHeight: Float): RectF {
        if (viewWidth <= 0f || viewHeight <= 0f || frameWidth <= 0f || frameHeight <= 0f) {
            return RectF()
        }
        // Rotation comes from the engine, or 0 when there is none.
        val (rotated, rotatedWidth, rotatedHeight) =
            rotateBoundingBox(result, frameWidth, frameHeight, detector?.currentRotation ?: 0)

        // Center-crop: scale to fill the view, then remove the cropped overflow on each side
        val scale = max(viewWidth / rotatedWidth, viewHeight / rotatedHeight)
        val offsetX = (rotatedWidth * scale - viewWidth) / 2
        val offsetY = (rotatedHeight * scale - viewHeight) / 2

        return RectF(
            rotated.originX * scale - offsetX,
            rotated.originY * scale - offsetY,
            (rotated.originX + rotated.width) * scale - offsetX,
            (rotated.originY + rotated.height) * scale - offsetY,
        )
    }

    private fun triggerAutoCapture() {
        if (SdkLogger.isEnabled) {
            Log.i("SampleKit", "[DetectionManager] Auto-capture triggered!")
        }
        // Publishes the captured state before the callback, so observers see it even if the
        // callback starts a new flow.
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        onAutoCapture?.invoke()
        // Clears history too, so the next document must build stability from scratch.
        resetCounters()
    }

    /**
     * Mirrors auto-capture's UI changes but does not invoke onAutoCapture.
     */
    fun handleManualCapture() {
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        resetCounters()
    }

    fun reset() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        detectionHistory.clear()
        // Returns to Ready only when an engine is running; otherwise stays in Error for manual
        // capture.
        _state.value = if (isAutoDetectionEnabled) DetectionState.Ready else DetectionState.Error(true)
        _closenessScore.value = 0f
        _isScanning.value = false
        _detectedBoundingBoxInViewCoords.value = null
        _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
    }

    /**
     * Releases the engine and bitmap but leaves the flows untouched; initialize is needed before
     * frames are processed again.
     */
    fun cleanup() {
        detector?.cleanup()
        detector = null
        lastBitmap = null
        resetCounters()
        isAutoDetectionEnabled = false
        if (SdkLogger.isEnabled) {
            Log.i("SampleKit", "[DetectionManager] Cleaned up")
        }
    }

    private fun resetCounters() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        detectionHistory.clear()
    }

    /**
     * Used on position or quality failures, where recent results stay useful for the next
     * stability check.
     */
    private fun resetCountersButKeepHistory() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
    }

    private fun updateState(state: DetectionState) {
        _state.value = state
    }
}

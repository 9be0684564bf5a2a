/*
 * Turns camera frames into face-capture guidance. Frames go to a detector engine, and each
 * asynchronous result is scored, mapped to an instruction and fed to run counters that can fire
 * auto-capture. initialize must run first: it wires the engine's result callback and publishes
 * whether auto-detection is on, falling back to a manual photo instruction when the engine, the
 * model or engine setup is unavailable. Instruction and score are exposed as state flows, while
 * the counters, start time and previous detection are mutable fields shared by the result path,
 * the manual capture path and reset.
 */
package me.didit.sdk.features.face.detection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.FaceInstruction

/**
 * Orchestrates face detection for the guided capture flow.
 * Combines a [FaceDetectorEngine] and state machine.
 */
class FaceDetectionManager {

    /**
     * Set only after a successful initialize and cleared by cleanup; processFrame does nothing
     * while it is null.
     */
    private var detector: FaceDetectorEngine? = null

    // Instruction state
    private val _currentInstruction = MutableStateFlow(FaceInstruction.PLACE_HEAD)
    val currentInstruction: StateFlow<FaceInstruction> = _currentInstruction.asStateFlow()

    // Score [0.0, 1.0]
    private val _alignmentScore = MutableStateFlow(0f)
    /**
     * Holds the score from getDetectionFeedback: 0 for no usable face, 0.5 for not frontal, 0.85
     * for too small, 1 for aligned.
     */
    val alignmentScore: StateFlow<Float> = _alignmentScore.asStateFlow()

    // Auto-detection enabled
    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    /**
     * True only after the engine, the model download and engine initialization all succeed;
     * processFrame and reset read it.
     */
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled.asStateFlow()

    /**
     * Reason why auto-detection was disabled during [initialize], or null if no error.
     */
    private var autoDetectionFailureReason: String? = null
    
    /**
     * Returns the reason why auto-detection was disabled, or null if no error.
     * Only set if [initialize] failed to set up auto-detection.
     */
    fun getAutoDetectionFailureReason(): String? = autoDetectionFailureReason

    // Counters
    private var consecutiveAlignments = 0
    /**
     * Each counter is zeroed whenever a different instruction arrives, so it counts only an
     * unbroken run of one instruction.
     */
    private var consecutiveMoveCloser = 0
    private var consecutiveMisalignments = 0
    private var consecutiveFaceNotFrontal = 0
    /**
     * Wall-clock time of the first frame in the current aligned run; clearing it restarts the
     * one-second minimum.
     */
    private var alignmentStartTime: Long? = null
    /**
     * The last detection, compared with the next one in checkStability; kept across move-closer
     * and face-camera frames, but dropped on any other instruction and by reset.
     */
    private var previousDetection: FaceDetectionResult? = null

    // Callbacks
    var onInstructionChange: ((FaceInstruction) -> Unit)? = null
    /**
     * Called by triggerAutoCapture after onInstructionChange has already reported RECOGNISED.
     */
    var onAutoCapture: (() -> Unit)? = null

    suspend fun initialize(context: Context) {
        _currentInstruction.value = FaceInstruction.PLACE_HEAD
        autoDetectionFailureReason = null

        // Get a face detector engine (null if none is available)
        val engine = FaceDetectorEngineLoader.create()
        // A missing engine leaves the failure reason null, unlike the two failure paths below.
        if (engine == null) {
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
            return
        }

        try {
            // Download face detection model
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureFaceModelAvailable(context)
            }
            if (modelFile == null) {
                if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FaceDetectionManager] Failed to download face model") }
                autoDetectionFailureReason = "Face detection model download failed"
                _isAutoDetectionEnabled.value = false
                _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
                return
            }

            // Initialize the detector on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) {
                engine.initialize(modelFile, context)
            }

            // All later state changes start here, because results come back through this callback
            // rather than from detectAsync.
            engine.onDetectionResult = { result, w, h ->
                handleDetectionResult(result, w, h)
            }

            detector = engine
            _isAutoDetectionEnabled.value = true
            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FaceDetectionManager] Initialized successfully, auto-detection enabled") }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FaceDetectionManager] Initialization failed: ${e.message}") }
            // Falls back to the exception's class name when it has no message, so the reason is
            // never null after this path.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
        }
    }

    /**
     * Frames are dropped while auto-detection is off or after cleanup.
     */
    fun processFrame(bitmap: Bitmap, timestampMs: Long, rotatedImageWidth: Float, rotatedImageHeight: Float, rotation: Int = 0) {
        if (_isAutoDetectionEnabled.value) {
            detector?.detectAsync(bitmap, timestampMs, rotatedImageWidth, rotatedImageHeight, rotation)
        }
    }

    /**
     * Sets RECOGNISED without calling onInstructionChange, unlike triggerAutoCapture.
     */
    fun handleManualCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        resetCounters()
    }

    fun reset() {
        _currentInstruction.value = if (_isAutoDetectionEnabled.value) FaceInstruction.PLACE_HEAD
            else FaceInstruction.PLACE_HEAD_PHOTO
        _alignmentScore.value = 0f
        resetCounters()
        // With no previous detection, the first aligned frame after a reset fails the stability
        // check, so the run starts from the frame after it.
        previousDetection = null
    }

    /**
     * Leaves isAutoDetectionEnabled unchanged; frames are ignored only because detector becomes
     * null.
     */
    fun cleanup() {
        detector?.cleanup()
        detector = null
    }

    // --- Internal ---

    private fun handleDetectionResult(result: FaceDetectionResult?, w: Float, h: Float) {
        val (newInstruction, score) = getDetectionFeedback(result, w, h)
        _alignmentScore.value = score
        val instructionBefore = _currentInstruction.value
        updateCounters(newInstruction, result, w, h)
        // If updateCounters has just fired auto-capture, return so that this frame's HOLD_ON does
        // not overwrite RECOGNISED; when RECOGNISED was already current, the next result replaces
        // it as usual.
        if (instructionBefore != FaceInstruction.RECOGNISED &&
            _currentInstruction.value == FaceInstruction.RECOGNISED) return

        // Listeners hear only real changes, not every frame.
        if (_currentInstruction.value != newInstruction) {
            _currentInstruction.value = newInstruction
            onInstructionChange?.invoke(newInstruction)
        }
    }

    private fun getDetectionFeedback(result: FaceDetectionResult?, w: Float, h: Float): Pair<FaceInstruction, Float> {
        if (result == null) return FaceInstruction.PLACE_HEAD to 0f
        if (result.isInvalidForCapture(w, h)) return FaceInstruction.PLACE_HEAD to 0f

        val (cx, cy) = result.normalizedCenter(w, h)
        val area = result.areaPercentage(w, h)
        // The comparisons are strict, so a center lying exactly on a FaceRange bound counts as
        // outside.
        val inX = cx > FaceRange.INSTANCE.xMin && cx < FaceRange.INSTANCE.xMax
        val inY = cy > FaceRange.INSTANCE.yMin && cy < FaceRange.INSTANCE.yMax

        if (!inX || !inY) return FaceInstruction.PLACE_HEAD to 0f

        // Example: area 0.12 with confidence 0.90 is good; area 0.12 with confidence 0.80, or area
        // 0.05, gives MOVE_CLOSER with score 0.85; area exactly 0.09 also fails.
        val isSizeGood = area > 0.09f && result.confidence > 0.85f

        return if (isSizeGood) {
            val frontal = isFaceFrontal(result.keypoints)
            if (!frontal) FaceInstruction.FACE_CAMERA to 0.5f
            else FaceInstruction.HOLD_ON to 1f
        } else {
            FaceInstruction.MOVE_CLOSER to 0.85f
        }
    }

    private fun isFaceFrontal(keypoints: List<FaceKeypoint>): Boolean {
        // With fewer than three keypoints the check cannot run, and the face is treated as
        // frontal.
        if (keypoints.size < 3) return true
        val leftEye = keypoints[0]
        val rightEye = keypoints[1]
        val nose = keypoints[2]
        val eyeCenterX = (leftEye.x + rightEye.x) / 2f
        val eyeDistance = abs(rightEye.x - leftEye.x)
        // Avoids dividing by a near-zero eye distance; such faces also pass as frontal.
        if (eyeDistance < 0.01f) return true
        val horizontalOffset = abs(nose.x - eyeCenterX) / eyeDistance
        val verticalOffset = abs(leftEye.y - rightEye.y) / eyeDistance
        // Example: eyes at x 0.40 and 0.60 with nose x 0.53 give distance 0.20 and horizontal
        // offset 0.15, which passes; eye heights 0.40 and 0.46 give vertical offset 0.3, which
        // fails.
        return horizontalOffset < 0.25f && verticalOffset < 0.3f
    }

    private fun updateCounters(instruction: FaceInstruction, detection: FaceDetectionResult?, w: Float, h: Float) {
        when (instruction) {
            FaceInstruction.HOLD_ON -> {
                consecutiveAlignments++
                consecutiveMisalignments = 0
                consecutiveMoveCloser = 0
                consecutiveFaceNotFrontal = 0

                if (alignmentStartTime == null) {
                    alignmentStartTime = System.currentTimeMillis()
                }

                val stable = checkStability(detection, w, h)
                // Stored even when unstable, so the next frame is compared with this one.
                previousDetection = detection

                // An unstable frame zeroes the run and the start time, so both the frame count and
                // the one-second clock begin again.
                if (!stable) {
                    resetCounters()
                    return
                }

                // Requires at least 26 counted frames; at 30 fps that is about 0.87 s, so the 1000
                // ms limit is still the one being waited on.
                val frameLimitReached = consecutiveAlignments > requiredFrameCount
                val timeLimitReached = alignmentStartTime?.let {
                    System.currentTimeMillis() - it >= minAlignmentDurationMs
                } ?: false

                if (frameLimitReached && timeLimitReached) {
                    triggerAutoCapture()
                }
            }

            FaceInstruction.MOVE_CLOSER -> {
                consecutiveAlignments = 0
                consecutiveMisalignments = 0
                consecutiveMoveCloser++
                consecutiveFaceNotFrontal = 0
                alignmentStartTime = null
                // Kept, so an aligned frame right after this one can already be judged stable.
                previousDetection = detection
            }

            FaceInstruction.FACE_CAMERA -> {
                consecutiveAlignments = 0
                consecutiveMisalignments = 0
                consecutiveMoveCloser = 0
                consecutiveFaceNotFrontal++
                alignmentStartTime = null
                previousDetection = detection
            }

            else -> {
                consecutiveAlignments = 0
                consecutiveMoveCloser = 0
                consecutiveMisalignments++
                consecutiveFaceNotFrontal = 0
                alignmentStartTime = null
                // Cleared, so the first aligned frame after a lost or misplaced face is never
                // stable.
                previousDetection = null
            }
        }
    }

    private fun checkStability(current: FaceDetectionResult?, w: Float, h: Float): Boolean {
        val previous = previousDetection
        // A missing previous or current detection, or a non-positive frame size, counts as
        // unstable.
        if (current == null || previous == null || w <= 0f || h <= 0f) return false

        val xDelta = abs(previous.boundingBox.left - current.boundingBox.left) / w
        val yDelta = abs(previous.boundingBox.top - current.boundingBox.top) / h
        val widthDelta = abs(previous.boundingBox.width() - current.boundingBox.width()) / w
        val heightDelta = abs(previous.boundingBox.height() - current.boundingBox.height()) / h

        // Require all positional AND size parameters to be within the tight limit.
        return xDelta < stabilityThresholdTight && yDelta < stabilityThresholdTight && 
               widthDelta < stabilityThresholdTight && heightDelta < stabilityThresholdTight
    }

    /**
     * The instruction is published and reported before onAutoCapture runs, so the capture handler
     * already sees RECOGNISED.
     */
    private fun triggerAutoCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        onInstructionChange?.invoke(FaceInstruction.RECOGNISED)
        onAutoCapture?.invoke()
        // Another capture needs a fresh run; previousDetection is kept.
        resetCounters()
    }

    /**
     * Leaves previousDetection and the published instruction and score untouched.
     */
    private fun resetCounters() {
        consecutiveAlignments = 0
        consecutiveMoveCloser = 0
        consecutiveMisalignments = 0
        consecutiveFaceNotFrontal = 0
        alignmentStartTime = null
    }

    /**
     * Compared with a strict greater-than in updateCounters.
     */
    private val requiredFrameCount = 25
    private val minAlignmentDurationMs = 1000L    // 1.0 second
    // Maximum normalized bounding-box change between frames to count as stable
    private val stabilityThresholdTight = 0.02f
    private val stabilityThresholdLoose = 0.035f
    val manualButtonDelay = 5000L
}

/*
 * Runs the passive face liveness capture: it shows a camera preview with a face overlay, feeds
 * each camera frame to a video segment recorder and a face detector, and takes a photo either when
 * the detector fires auto-capture or when the user presses the manual button. The composable owns
 * the Compose state (capturing flag, manual-button flag, camera options and selection, restart
 * signal, recovery counter) and passes the state holders to top-level helpers so callbacks can
 * change them from outside composition. A capture goes through capturePhoto, which stops the
 * camera and recorder, logs a file-uploaded event and starts the upload in the screen's coroutine
 * scope. A failed capture goes through restartCameraAndDetection, which rewires the frame handler,
 * recorder and detector. Once uploadState leaves Idle, the camera UI is hidden and
 * FaceUploadStatusSheet decides whether to retry, continue or advance.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.File
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.CameraLens
import me.didit.sdk.R
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.components.FaceFrameOverlay
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/**
 * Passive face capture screen: camera preview with auto-capture, video segment
 * recording and a manual capture fallback.
 */
@Composable
internal fun PassiveFaceCaptureScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val uploadState by coordinator.uploadManager.state.collectAsState()
    // The face overlay and the title bar are composed only while no upload is in progress. Any
    // other upload state swaps them for the upload status sheet at the bottom of the Box.
    val showCameraContent = uploadState == FaceUploadState.Idle
    val sessionStepData = DiditSdk.sessionStepData
    // Privacy treatment applies when the session has face privacy mode on or the current step is
    // age estimation. Either condition blurs or darkens the preview and is passed to the overlay.
    val ageEstimationActive =
        sessionStepData?.facePrivacyModeEnabled == true ||
            sessionStepData?.currentStep == SessionCurrentStep.AGE_ESTIMATION

    // This is seeded from the current grant so a user who already granted the permission never
    // sees the request. The launcher callback overwrites it, and the effects keyed on it then
    // start camera setup.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }

    // Each flag is kept as both a State holder and a delegated var. The holders go to the helper
    // lambdas and to capturePhoto, which must write the same state the UI reads.
    val isCapturingState = remember { mutableStateOf(false) }
    var isCapturing by isCapturingState
    val showManualButtonState = remember { mutableStateOf(false) }
    var showManualButton by showManualButtonState
    val cameraRecoveryAttempts = remember { mutableIntStateOf(0) }
    val cameraRestartSignalState = remember { mutableIntStateOf(0) }
    var cameraRestartSignal by cameraRestartSignalState
    // This caps the camera-stuck recovery effect further down. After three restarts without a
    // first frame, it stops bumping the restart signal.
    val maxCameraRecoveryAttempts = 3

    // When the SDK has no configuration, Configuration.DEFAULT supplies the default lens and the
    // camera-switch flag.
    val config = DiditSdk.configuration ?: Configuration.DEFAULT
    val isFrontByConfig = config.defaultLivenessCamera == CameraLens.FRONT

    // Available camera options, the currently selected one, and selector dropdown state.
    val cameraOptionsState = remember { mutableStateOf<List<CameraOption>>(emptyList()) }
    var cameraOptions by cameraOptionsState
    val selectedCameraState = remember { mutableStateOf<CameraOption?>(null) }
    var selectedCamera by selectedCameraState
    val showCameraMenuState = remember { mutableStateOf(false) }
    var showCameraMenu by showCameraMenuState

    // Camera options are resolved once. For example, if the config asks for FRONT and the options
    // are [back, front], the front entry is chosen. With only [back], no entry matches and the
    // last one is taken. An empty list leaves the selection null.
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        cameraOptions = options
        // Default to the config-driven lens if available, else the last camera.
        selectedCamera = options.firstOrNull { it.isFront == isFrontByConfig } ?: options.lastOrNull()
    }

    // Rebuilt whenever a different camera is selected.
    val cameraManager =
        remember(selectedCamera) {
            val option = selectedCamera
            if (option != null) {
                CameraManager(context, option.selector, option.isFront)
            } else {
                // Before the camera options resolve, use the configured default lens.
                CameraManager(
                    context,
                    if (isFrontByConfig) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    isFrontByConfig,
                )
            }
        }
    // The recorder and the detector are remembered without keys, so one instance of each lives
    // through camera switches. switchCamera and restartCameraAndDetection clean them up and
    // restart them rather than replacing them.
    val videoRecorder = remember { VideoSegmentRecorder(context) }
    val detectionManager = remember { FaceDetectionManager() }
    val currentInstruction by detectionManager.currentInstruction.collectAsState()
    val alignmentScore by detectionManager.alignmentScore.collectAsState()
    val autoCaptureEnabled by detectionManager.isAutoDetectionEnabled.collectAsState()
    // Read from the current manager. After a camera switch this follows the new instance's flag,
    // which the stuck-camera recovery checks.
    val isFirstFrameReceived by cameraManager.isFirstFrameReceived.collectAsState()

    val permissionLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            hasCameraPermission = granted
            // Denial leaves the screen on the black placeholder. It is only reported as an event;
            // the request is not repeated.
            if (!granted) {
                EventService.cameraErrorLog(
                    "NO_PERMISSIONS_GIVEN",
                    SessionEventStep.FACE_PASSIVE_LIVENESS,
                    SessionEventComponent.FACE_CAMERA,
                    metadata = mapOf("permission" to "CAMERA"),
                )
            }
        }

    // Keyed on Unit, so the permission prompt is launched at most once per composition of the
    // screen.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Show manual capture button after delay
    LaunchedEffect(hasCameraPermission, cameraManager) {
        // If nothing has been captured once the detector's manualButtonDelay has passed, the
        // manual shutter is revealed. Because the effect is keyed on cameraManager, a camera
        // switch (which hides the button) restarts this countdown.
        if (hasCameraPermission) {
            delay(detectionManager.manualButtonDelay)
            if (!isCapturing) {
                showManualButton = true
            }
        }
    }

    // Setup camera and video recording
    LaunchedEffect(hasCameraPermission, cameraManager) {
        if (hasCameraPermission) {
            // Frames are routed before processing is enabled, so the first delivered frame already
            // has a handler. The recorder starts one second later, on the same coroutine, and is
            // cancelled with it if the key changes first.
            cameraManager.setFrameHandler(PassiveFaceCaptureScreenProcessFrame(videoRecorder, detectionManager))
            cameraManager.setFrameProcessingEnabled(true)
            // Start recording after a short delay.
            delay(1000)
            videoRecorder.start()
        }
    }

    // Initialize auto-detection
    LaunchedEffect(hasCameraPermission, cameraManager) {
        // Initialization is suspendable and runs again for each new camera manager. The
        // auto-capture callback is bound to the current manager, so a switched camera never fires
        // into a stopped one.
        if (!hasCameraPermission) return@LaunchedEffect
        detectionManager.initialize(context)

        // With auto-detection available, the manual button still appears only through the delayed
        // effect above. Without it, the button is shown at once, since manual capture is then the
        // only way forward.
        if (detectionManager.isAutoDetectionEnabled.value) {
            detectionManager.onAutoCapture = PassiveFaceCaptureScreenAutoCapture(
                scope,
                cameraManager,
                videoRecorder,
                detectionManager,
                coordinator,
                context,
                isCapturingState,
                showManualButtonState,
                cameraRestartSignalState,
            )
        } else {
            // Auto-detection is off: offer manual capture right away.
            if (!isCapturing) {
                showManualButton = true
            }
            // Report why auto-detection is unavailable.
            val failureReason = detectionManager.getAutoDetectionFailureReason()
            // A known failure reason is sent with the device API level. An unknown one is written
            // only to the local log, and only when SDK logging is on.
            if (failureReason != null) {
                EventService.cameraErrorLog(
                    "WORKER_SERVICE_ERROR",
                    SessionEventStep.FACE_PASSIVE_LIVENESS,
                    SessionEventComponent.FACE_CAMERA,
                    failureReason,
                    mapOf("api_level" to android.os.Build.VERSION.SDK_INT),
                )
            } else if (SdkLogger.isEnabled()) {
                android.util.Log.i("DiditSDK", "[PassiveFaceCaptureScreen] Auto-detection not active; manual capture only")
            }
        }
    }

    // Compose runs the returned DisposableEffectResult when cameraManager is replaced or the
    // screen leaves composition, so each outgoing manager gets its own disposal.
    DisposableEffect(cameraManager) {
        PassiveFaceCaptureScreenDisposal(cameraManager, videoRecorder, detectionManager)
    }

    // Report step rendered
    LaunchedEffect(Unit) {
        EventService.stepRendered(SessionEventStep.FACE_PASSIVE_LIVENESS)
    }

    // Camera-stuck recovery: if the preview doesn't receive its first frame within
    // 3 seconds, restart the camera (up to 3 attempts).
    LaunchedEffect(hasCameraPermission, cameraManager, cameraRecoveryAttempts.intValue) {
        // Keyed on the attempt counter, so each increment relaunches this effect and waits another
        // 3 s. For example, with no frame ever arriving, the counter goes 0→1 at 3 s, 1→2 at 6 s
        // and 2→3 at 9 s, bumping the restart signal each time. It then stops. The camera is still
        // stuck at that point; the manual button gives the user a way forward.
        if (!hasCameraPermission) return@LaunchedEffect
        delay(3000)
        if (!isFirstFrameReceived && cameraRecoveryAttempts.intValue < maxCameraRecoveryAttempts) {
            // The increment comes before the log and the event, so both report the 1-based attempt
            // number of this restart.
            cameraRecoveryAttempts.intValue += 1
            if (SdkLogger.isEnabled()) {
                android.util.Log.w(
                    "DiditSDK",
                    "[PassiveFaceCaptureScreen] Camera stuck — attempting recovery " +
                        "(${cameraRecoveryAttempts.intValue}/$maxCameraRecoveryAttempts)",
                )
            }
            EventService.cameraErrorLog(
                "CAMERA_TIMEOUT",
                SessionEventStep.FACE_PASSIVE_LIVENESS,
                SessionEventComponent.FACE_CAMERA,
                "Camera preview did not receive first frame before timeout",
                mapOf("recovery_attempt" to cameraRecoveryAttempts.intValue, "max_recovery_attempts" to maxCameraRecoveryAttempts),
            )
            // CameraPreview receives this counter as restartSignal. Changing its value is how a
            // restart is requested without building a new CameraManager.
            cameraRestartSignal++
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (hasCameraPermission) {
            // Blur the preview in privacy mode; older devices get a dark overlay instead.
            val blurRadius = 20.dp
            // The blur modifier is applied only on API 31 (S) and above. Older versions get the
            // 75% black box below instead, so one of the two privacy treatments applies on any API
            // level.
            val privacyBlurModifier = if (ageEstimationActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Modifier.blur(blurRadius)
            } else {
                Modifier
            }
            CameraPreview(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .then(privacyBlurModifier),
                cameraManager = cameraManager,
                restartSignal = cameraRestartSignal,
                onError = PassiveFaceCaptureScreenLogCameraError,
            )
            if (ageEstimationActive && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.75f)),
                )
            }
        } else {
            // Without permission, no CameraPreview is composed, so the camera is never bound. Only
            // this black backdrop, the overlay and the title remain.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black))
        }

        if (showCameraContent) {
            FaceFrameOverlay(
                instruction = stringResource(currentInstruction.stringRes),
                alignmentScore = alignmentScore,
                isSuccess = false,
                showCameraButton = showManualButton && !isCapturing,
                privacyModeEnabled = ageEstimationActive,
                cameraSwitchContent = {
                    // Camera selector button — only shown when enabled and more than one camera is available.
                    if (config.showLivenessCameraSwitchButton && cameraOptions.size > 1) {
                        IconButton(
                            onClick = PassiveFaceCaptureScreenShowCameraMenu(showCameraMenuState),
                            modifier = Modifier.size(44.dp),
                            content = ComposableSingletons.PassiveFaceCaptureScreenKt.lambda_1,
                        )
                        DropdownMenu(
                            expanded = showCameraMenu,
                            onDismissRequest = PassiveFaceCaptureScreenDismissCameraMenu(showCameraMenuState),
                            content = {
                                PassiveFaceCaptureScreenCameraMenuItems(
                                    cameraOptionsState,
                                    selectedCameraState,
                                    showCameraMenuState,
                                    cameraManager,
                                    videoRecorder,
                                    detectionManager,
                                    coordinator,
                                    cameraRecoveryAttempts,
                                    isCapturingState,
                                    showManualButtonState,
                                )(this)
                            },
                        )
                    }
                },
                onCapture = {
                    capturePhoto(
                        isAuto = false,
                        isCapturing = isCapturing,
                        setIsCapturing = PassiveFaceCaptureScreenManualCaptureSetIsCapturing(isCapturingState),
                        setShowManualButton = PassiveFaceCaptureScreenManualCaptureSetShowManualButton(showManualButtonState),
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        detectionManager = detectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = PassiveFaceCaptureScreenManualCaptureRestartCamera(cameraRestartSignalState),
                    )
                },
            )
        }

        if (showCameraContent) {
            // Title
            Row(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(horizontal = DiditDimensions.spacingLG)
                        .padding(top = DiditDimensions.spacingMD),
            ) {
                // The back button tears down camera, recorder and detector before navigating, so
                // no frames or recording continue after the coordinator leaves the screen.
                IconButton(
                    onClick = {
                        cameraManager.stopSession()
                        videoRecorder.cleanup()
                        detectionManager.cleanup()
                        coordinator.goBack()
                    },
                    modifier =
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.3f)),
                    content = ComposableSingletons.PassiveFaceCaptureScreenKt.lambda_2,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.face_scanning_title),
                    color = Color.White,
                    style = DiditTypography.headline,
                )
                Spacer(modifier = Modifier.weight(1f))
                // This 44 dp spacer mirrors the 44 dp back button, so the title stays centered
                // between the two equal weighted spacers.
                Spacer(modifier = Modifier.width(44.dp))
            }
        }

        // Upload status overlay
        if (uploadState != FaceUploadState.Idle) {
            // Retry and dismiss share one recovery path: reset the upload manager and the
            // stuck-camera counter, then restart camera and detection on the same CameraManager.
            // Continue and advance instead tear everything down and hand control to the
            // coordinator.
            FaceUploadStatusSheet(
                state = uploadState,
                onRetry = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts.intValue = 0
                    restartCameraAndDetection(
                        setIsCapturing = PassiveFaceCaptureScreenRetrySetIsCapturing(isCapturingState),
                        setShowManualButton = PassiveFaceCaptureScreenRetrySetShowManualButton(showManualButtonState),
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        detectionManager = detectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = PassiveFaceCaptureScreenRetryRestartCamera(cameraRestartSignalState),
                    )
                },
                onContinue = { data ->
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    detectionManager.cleanup()
                    coordinator.handleUploadSuccess(data)
                },
                onAdvanced = { nextStep ->
                    cameraManager.stopSession()
                    videoRecorder.cleanup()
                    detectionManager.cleanup()
                    coordinator.handleUploadContinue(nextStep)
                },
                onDismiss = {
                    coordinator.uploadManager.reset()
                    cameraRecoveryAttempts.intValue = 0
                    restartCameraAndDetection(
                        setIsCapturing = PassiveFaceCaptureScreenDismissSetIsCapturing(isCapturingState),
                        setShowManualButton = PassiveFaceCaptureScreenDismissSetShowManualButton(showManualButtonState),
                        cameraManager = cameraManager,
                        videoRecorder = videoRecorder,
                        detectionManager = detectionManager,
                        coordinator = coordinator,
                        scope = scope,
                        context = context,
                        restartCamera = PassiveFaceCaptureScreenDismissRestartCamera(cameraRestartSignalState),
                    )
                },
            )
        }
    }
}

// --- Private helpers ---

// Tears down the current session; the new selection re-keys cameraManager.
internal fun switchCamera(
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    selectedCamera: MutableState<CameraOption?>,
    cameraRecoveryAttempts: MutableIntState,
    isCapturing: MutableState<Boolean>,
    showManualButton: MutableState<Boolean>,
    newOption: CameraOption,
) {
    // Choosing the camera already selected is a no-op. Otherwise the session is stopped, captured
    // data is cleared and flags are reset before the selection changes. The
    // remember(selectedCamera) key then builds a new CameraManager, and all cameraManager-keyed
    // effects start over.
    if (selectedCamera.value?.id == newOption.id) return
    cameraManager.stopSession()
    videoRecorder.cleanup()
    detectionManager.cleanup()
    coordinator.clearCapturedData()
    cameraRecoveryAttempts.intValue = 0
    isCapturing.value = false
    // The manual button is hidden here and comes back from the delayed effect once it relaunches
    // for the new manager.
    showManualButton.value = false
    selectedCamera.value = newOption
}

internal fun capturePhoto(
    isAuto: Boolean,
    isCapturing: Boolean,
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    restartCamera: () -> Unit,
) {
    // The caller's snapshot of the capturing flag guards against a double capture. The flag is
    // then set and frame processing disabled, so the detector cannot fire auto-capture while the
    // photo is taken.
    if (isCapturing) return

    setIsCapturing(true)
    cameraManager.setFrameProcessingEnabled(false)

    if (!isAuto) {
        // Only a manual capture notifies the detector; an auto capture came from the detector
        // itself.
        detectionManager.handleManualCapture()
    }

    cameraManager.capturePhoto { bitmap ->
        if (bitmap == null) {
            // On a null bitmap, capturing is cleared and frame processing resumed on the same
            // session. The camera is not restarted, and the manual button keeps its previous
            // visibility.
            setIsCapturing(false)
            EventService.cameraErrorLog(
                "PHOTO_BLOB_NULL",
                SessionEventStep.FACE_PASSIVE_LIVENESS,
                SessionEventComponent.FACE_CAMERA,
                "Camera capture returned null bitmap",
                mapOf("is_auto" to isAuto, "recovery_action" to "resume_frame_processing"),
            )
            cameraManager.setFrameProcessingEnabled(true)
            return@capturePhoto
        }

        // The photo is handed to the coordinator before the session stops. Detection stops as
        // well, so no further auto-capture can fire during the upload.
        coordinator.didCaptureFace(bitmap)
        cameraManager.stopSession()
        detectionManager.cleanup()

        // Stop video recording
        val segments = videoRecorder.stop()
        if (segments.isEmpty()) {
            // No video segments were recorded around this capture: log the failure
            // and re-arm for another attempt.
            EventService.cameraErrorLog(
                "NO_VIDEO_BLOBS",
                SessionEventStep.FACE_PASSIVE_LIVENESS,
                SessionEventComponent.FACE_CAMERA,
                "FACE_PASSIVE_LIVENESS capture method requires video blobs but none were provided",
                mapOf("is_auto" to isAuto, "hasVideoBlobs" to false, "videoBlobsLength" to 0, "recovery_action" to "restart_camera"),
            )
            // With no segments, the photo just handed to the coordinator is discarded:
            // restartCameraAndDetection clears the captured data and re-arms everything.
            restartCameraAndDetection(
                setIsCapturing = setIsCapturing,
                setShowManualButton = setShowManualButton,
                cameraManager = cameraManager,
                videoRecorder = videoRecorder,
                detectionManager = detectionManager,
                coordinator = coordinator,
                scope = scope,
                context = context,
                restartCamera = restartCamera,
            )
            return@capturePhoto
        }

        val videoPaths = segments.map { it.absolutePath }
        // The coordinator stores absolute paths, and the same path list is given to the upload
        // coroutine.
        coordinator.setVideoSegments(videoPaths)

        // Send file upload event before starting upload
        sendFaceCapturedEvent(bitmap, segments, isAuto)

        // Upload in background
        scope.launch(block = CapturePhotoUploadFace(coordinator, bitmap, videoPaths, isAuto))
    }
}

/**
 * This resets the UI flags so the manual button is visible right away, clears captured data and
 * resets the detector. It then installs a frame handler that feeds each frame first to the
 * recorder, then to the detector. After that it re-enables processing and asks the preview to
 * restart.
 */
private fun restartCameraAndDetection(
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    restartCamera: () -> Unit,
) {
    setIsCapturing(false)
    setShowManualButton(true)
    coordinator.clearCapturedData()
    detectionManager.reset()
    cameraManager.setFrameHandler { bitmap, timestampMs, width, height, rotationDegrees ->
        videoRecorder.processFrame(bitmap)
        detectionManager.processFrame(bitmap, timestampMs, width, height, rotationDegrees)
    }
    cameraManager.setFrameProcessingEnabled(true)
    restartCamera()
    // Recording resumes one second after the restart, matching the delay used at first setup. Both
    // coroutines are independent launches in the caller's scope.
    scope.launch {
        delay(1000)
        videoRecorder.start()
    }
    scope.launch {
        detectionManager.initialize(context)
        // If auto-detection is unavailable after re-initializing, no callback is set and capture
        // relies on the manual button shown above. No failure event is sent from this path.
        if (detectionManager.isAutoDetectionEnabled.value) {
            detectionManager.onAutoCapture = RestartCameraAndDetectionAutoCapture(
                scope,
                setIsCapturing,
                setShowManualButton,
                cameraManager,
                videoRecorder,
                detectionManager,
                coordinator,
                context,
                restartCamera,
            )
        }
    }
}

private fun sendFaceCapturedEvent(
    bitmap: Bitmap,
    segments: List<File>,
    isAuto: Boolean,
) {
    try {
        // The photo is re-encoded as JPEG at quality 80. The same bytes are hashed with SHA-256
        // and attached to the event, so the hash matches the attached payload.
        val jpegBytes = ByteArrayOutputStream().apply {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, this)
        }.toByteArray()

        val fileHash = EventService.sha256Hash(jpegBytes)
        // Each video segment is described only by MIME type and file size in bytes; the video
        // content itself is not attached.
        val videoSegmentDetails = segments.map { file ->
            mapOf("type" to "video/mp4", "size" to file.length())
        }

        EventService.sendEvent(
            type = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.FACE_CAMERA,
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            metadata = mapOf(
                "file_hash" to fileHash,
                "is_auto" to isAuto,
                "capture_photo_method" to "imageCapture",
                "len_video_blobs" to segments.size,
                "video_segments" to videoSegmentDetails,
                "is_submit" to false,
                "file_type" to "image/jpeg",
            ),
            fileBytes = jpegBytes,
        )
    } catch (e: Exception) {
        // Any exception while encoding or sending is swallowed. capturePhoto then goes on to
        // launch the upload whether or not this event was sent.
        if (SdkLogger.isEnabled()) {
            android.util.Log.e("DiditSDK", "[PassiveFaceCaptureScreen] Failed to send face captured event: ${e.message}")
        }
    }
}

/*
 * Runs the camera step that photographs one side of an identity document, from camera permission
 * through capture to the upload status sheet. DocumentCaptureScreen asks for camera permission and
 * may take a front-camera still first; then it shows the preview. Once the first frame arrives, it
 * feeds frames to the detection manager and the video recorder, and it offers a manual capture
 * button when auto-detection is off or slow. Auto and manual capture both lead to a capture
 * routine that stops recording, takes the photo and starts the upload, and the upload manager's
 * status then drives the bottom sheet, whose callbacks reset state or leave the screen. The
 * capturing flag, captured bitmap and restart key are passed around as MutableState objects so
 * that helpers outside the composable can read and write them, and bumping the restart key
 * rebuilds the preview and reruns the first-frame watchdog.
 */
package me.didit.sdk.features.document.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.FrontCameraCapture
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraPreview
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.CameraInstructionsSection
import me.didit.sdk.features.document.components.DocumentGuideOverlay
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.LabeledIcon
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Drives the whole capture for one side, while the photo itself is taken in
 * triggerDocumentCapture. The final when block picks one of three views. When permission is
 * granted but the front still has not yet been attempted, no branch matches and only the black
 * background shows.
 */
@Composable
internal fun DocumentCaptureScreen(
    side: DocumentCaptureSide,
    selectedCountry: Country?,
    selectedDocumentType: DocumentType?,
    uploadManager: DocumentUploadManager,
    includesUpload: Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onUploadInstead: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read again on every recomposition, but only its first value seeds hasPermission below.
    val cameraPermissionGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    // Remembered, so it keeps that first value across recompositions, and only the launcher result
    // updates it afterwards.
    var hasPermission by remember { mutableStateOf(cameraPermissionGranted) }
    var permissionRequested by remember { mutableStateOf(false) }
    // Every camera error event from this screen is tagged with the step for the side being
    // captured.
    val eventStep = if (side == DocumentCaptureSide.FRONT) {
        SessionEventStep.DOCUMENT_CAPTURE_FRONT
    } else {
        SessionEventStep.DOCUMENT_CAPTURE_BACK
    }

    // Kept as a state object, not just a delegated var, so it can be handed to the capture and
    // upload helpers, which read it from outside this composable.
    val frontCameraImageState = remember { mutableStateOf<Bitmap?>(null) }
    var frontCameraImage by frontCameraImageState
    // Gates the preview branch below, so the front still is taken or skipped before the document
    // camera opens.
    var frontCaptureAttempted by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission = granted
        // Records that a request has come back, so a denial switches the screen from the loading
        // view to PermissionDeniedView.
        permissionRequested = true
        if (!granted) {
            EventService.cameraErrorLog(
                code = "NO_PERMISSIONS_GIVEN",
                step = eventStep,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                metadata = mapOf(
                    "permission" to "CAMERA",
                    "side" to side.name.lowercase(),
                ),
            )
        }
    }

    // With no configuration set on the SDK, the defaults decide the preferred lens and whether the
    // switch button shows.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    val defaultDocumentCamera = configuration.defaultDocumentCamera
    val shouldAllowDocumentCameraSwitch = configuration.showDocumentCameraSwitchButton
    val prefersFrontDocumentCamera = defaultDocumentCamera == CameraLens.FRONT
    // Both start empty and are only filled once the effect below has listed the available cameras.
    var cameraOptions by remember { mutableStateOf(emptyList<CameraOption>()) }
    var selectedCamera by remember { mutableStateOf<CameraOption?>(null) }
    // Picks the first camera facing the preferred way, or the last option if none matches; with no
    // options at all, selectedCamera stays null. Example: options [back, front] with a back
    // preference select back, while a front preference with only [back] falls back to back.
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        cameraOptions = options
        selectedCamera =
            options.firstOrNull {
                it.isFront == prefersFrontDocumentCamera
            } ?: options.lastOrNull()
    }
    // A new CameraManager is built each time selectedCamera changes, and this restarts every
    // effect keyed on cameraManager; with no selection, the constructor without a selector is
    // used.
    val cameraManager = remember(selectedCamera) {
        selectedCamera?.let { CameraManager(context, it.selector, it.isFront) } ?: CameraManager(context)
    }
    val isFlashEnabled by cameraManager.isFlashEnabled.collectAsState()
    val isCameraReadyState = cameraManager.isFirstFrameReceived.collectAsState()
    val isCameraReady by isCameraReadyState
    // The recorder and detection manager are created once per screen and outlive camera switches;
    // switchCamera cleans them up rather than replacing them.
    val videoRecorder = remember { VideoSegmentRecorder(context) }
    val detectionManager = remember { DocumentDetectionManager() }
    // These values come from detection flows and feed the guide overlay and the instruction pill.
    val state by detectionManager.state.collectAsState()
    val closenessScore by detectionManager.closenessScore.collectAsState()
    val isScanning by detectionManager.isScanning.collectAsState()
    val instruction by detectionManager.currentInstruction.collectAsState()
    val detectedFrame by detectionManager.detectedBoundingBoxInViewCoords.collectAsState()

    // These three state objects are shared with triggerDocumentCapture and the helper lambdas,
    // which write to them from callbacks and coroutines.
    val isCapturingState = remember { mutableStateOf(false) }
    var isCapturing by isCapturingState
    val capturedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var capturedImage by capturedImageState
    val showManualButtonState = remember { mutableStateOf(false) }
    var showManualButton by showManualButtonState
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // Any status other than Idle hides the overlay and controls so that only the status sheet is
    // shown over the preview.
    val isUploadStatusVisible = uploadStatus != UploadStatusState.Idle
    // Incrementing this value reruns the watchdog effect and recreates CameraPreview through
    // key().
    val cameraRestartKeyState = remember { mutableIntStateOf(0) }
    var cameraRestartKey by cameraRestartKeyState
    // Counts watchdog restarts; only switchCamera resets it to zero.
    var cameraRecoveryAttempts by remember { mutableIntStateOf(0) }
    val isPassport = selectedDocumentType == DocumentType.PASSPORT

    // Requests permission once on entry; later requests come from the try-again button in
    // PermissionDeniedView.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Keeps detection in step with the document kind and side, since both can change while the
    // screen stays composed.
    LaunchedEffect(isPassport, side) {
        detectionManager.isPassport = isPassport
        detectionManager.isBackSide = side == DocumentCaptureSide.BACK
    }

    // Takes a front-camera selfie once, for anti-spoofing, unless selfie matching is disabled.
    LaunchedEffect(hasPermission) {
        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[DocumentCaptureScreen] Front capture effect entered hasPermission=$hasPermission frontCaptureAttempted=$frontCaptureAttempted",
            )
        }
        // The effect reruns on every permission change, and this guard makes the still a one-time
        // step that also waits until permission exists.
        if (!hasPermission || frontCaptureAttempted) return@LaunchedEffect
        // Only an explicit false turns matching off; null session step data or a null flag count
        // as enabled.
        val selfieMatchDisabled = DiditSdk.sessionStepData
            ?.isDocumentSelfiePortraitMatchEnabled == false
        val selfieMatchEnabled = !selfieMatchDisabled
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] selfieMatchEnabled=$selfieMatchEnabled")
        }
        if (selfieMatchDisabled) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front capture skipped (selfie match disabled)")
            }
        } else {
            val captureStartedAt = SystemClock.uptimeMillis()
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Front camera capture starting at t=$captureStartedAt")
            }
            // The still is awaited inside the effect, so frontCaptureAttempted, and with it the
            // preview, only change after this returns.
            frontCameraImage = FrontCameraCapture.capture(context)
            val captureDurationMs = SystemClock.uptimeMillis() - captureStartedAt
            if (SdkLogger.isEnabled) {
                Log.i(
                    "DiditSDK",
                    "[DocumentCaptureScreen] Front camera capture finished after ${captureDurationMs}ms (image=${frontCameraImage != null})",
                )
            }
            if (frontCameraImage != null) {
                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[DocumentCaptureScreen] Front camera selfie captured for anti-spoofing")
                }
            } else {
                // A null still does not stop the flow: it is reported, and document capture
                // continues without it.
                EventService.cameraErrorLog(
                    code = "UNEXPECTED_CAMERA_ERROR",
                    step = eventStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    message = "Front camera selfie capture returned null",
                    metadata = mapOf(
                        "source" to "FrontCameraCapture.capture",
                        "selfie_match_enabled" to true,
                        "continued_without_front_image" to true,
                    ),
                )
            }
        }
        // Set on every path, including skip and failure, because the preview branch needs this
        // flag to appear.
        frontCaptureAttempted = true
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCaptureScreen] frontCaptureAttempted flipped to true")
        }
    }

    // Entry point for the capture button, which passes isAuto = false.
    fun triggerCapture(isAuto: Boolean) = triggerDocumentCapture(
        cameraManager,
        detectionManager,
        videoRecorder,
        eventStep,
        side,
        isCapturingState,
        capturedImageState,
        cameraRestartKeyState,
        selectedDocumentType,
        selectedCountry,
        scope,
        uploadManager,
        frontCameraImageState,
        isAuto,
    )

    // Reselecting the current camera is ignored. Otherwise it stops the old session and clears the
    // recorder, detection and capture state before selectedCamera changes, and that change builds
    // a new CameraManager.
    fun switchCamera(option: CameraOption) {
        if (selectedCamera?.id == option.id) return
        cameraManager.stopSession()
        videoRecorder.cleanup()
        detectionManager.cleanup()
        capturedImage = null
        cameraRecoveryAttempts = 0
        isCapturing = false
        showManualButton = false
        selectedCamera = option
        // This bump recreates the preview and restarts the watchdog with a fresh attempt count.
        cameraRestartKey++
    }

    // Reinstalls the auto-capture callback for each new CameraManager so that auto captures use
    // the current camera rather than a stopped one.
    LaunchedEffect(cameraManager) {
        detectionManager.onAutoCapture = DocumentCaptureScreenTriggerAutoCapture(
            cameraManager,
            detectionManager,
            videoRecorder,
            eventStep,
            side,
            isCapturingState,
            capturedImageState,
            cameraRestartKeyState,
            selectedDocumentType,
            selectedCountry,
            scope,
            uploadManager,
            frontCameraImageState,
        )
    }
    // Runs the start-up sequence once the first frame has arrived; when isCameraReady goes back to
    // false, the effect returns without doing anything.
    LaunchedEffect(isCameraReady) {
        if (!isCameraReady) return@LaunchedEffect
        // Launched on the screen scope rather than inside this effect, so a restart of the effect
        // does not cancel it.
        scope.launch(
            block = DocumentCaptureScreenShowManualButtonAfterDelay(
                detectionManager,
                isCapturingState,
                capturedImageState,
                showManualButtonState,
            ),
        )
        // The handler is set before frame processing is enabled, so the first processed frame
        // already has somewhere to go.
        cameraManager.setFrameHandler(
            DocumentCaptureScreenProcessFrame(detectionManager, videoRecorder),
        )
        cameraManager.setFrameProcessingEnabled(true)
        scope.launch(
            block = DocumentCaptureScreenStartVideoRecording(
                videoRecorder,
                isCameraReadyState,
                isCapturingState,
            ),
        )
        // The mode check below reads isAutoDetectionEnabled and autoDetectionFailureReason after
        // initialize has run.
        detectionManager.initialize(context)
        if (detectionManager.isAutoDetectionEnabled) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Auto-detection enabled")
            }
        } else {
            // Without auto-detection the button appears at once, unless a capture is running or an
            // image is already held.
            if (!isCapturing && capturedImage == null) {
                showManualButton = true
            }
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[DocumentCaptureScreen] Manual capture mode (video recording active)")
            }
            // A reason is reported only when detection provides one; a null reason sends no event.
            detectionManager.autoDetectionFailureReason?.let { reason ->
                EventService.cameraErrorLog(
                    code = "WORKER_SERVICE_ERROR",
                    step = eventStep,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    message = reason,
                    metadata = mapOf(
                        "api_level" to Build.VERSION.SDK_INT,
                    ),
                )
            }
        }
    }

    // Restarts the camera session when no frame arrived within 3 seconds, at most 3 times.
    LaunchedEffect(cameraRestartKey) {
        // Each run waits 3 s from the latest key change. Example: with no frames, runs with
        // attempts at 0, 1 and 2 each restart the camera; on the fourth run attempts is 3, so
        // nothing more happens. Capture failures bump the same key, which also restarts this wait.
        delay(3_000)
        if (!isCameraReady && cameraRecoveryAttempts < 3) {
            cameraRecoveryAttempts++
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[DocumentCaptureScreen] Camera recovery attempt $cameraRecoveryAttempts/3")
            }
            EventService.cameraErrorLog(
                code = "CAMERA_TIMEOUT",
                step = eventStep,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                message = "Camera preview did not receive first frame before timeout",
                metadata = mapOf(
                    "recovery_attempt" to cameraRecoveryAttempts,
                    "max_recovery_attempts" to 3,
                    "side" to side.name.lowercase(),
                ),
            )
            // The old session is stopped, with a 300 ms pause, before the key bump reopens the
            // camera.
            cameraManager.stopSession()
            delay(300)
            cameraRestartKey++
        }
    }

    // The value returned by DocumentCaptureScreenDisposal is the dispose handler. It runs when
    // cameraManager changes or the screen leaves composition, and it receives the old camera
    // manager along with the shared recorder and detection manager.
    DisposableEffect(cameraManager) {
        DocumentCaptureScreenDisposal(
            videoRecorder,
            detectionManager,
            cameraManager,
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        when {
            hasPermission && frontCaptureAttempted -> {
                // A new cameraRestartKey throws away and recreates the preview, which is how every
                // restart in this file reopens the camera.
                key(cameraRestartKey) {
                    CameraPreview(
                        cameraManager,
                        Modifier.fillMaxSize(),
                        onError = { error ->
                            EventService.cameraErrorLog(
                                code = "UNEXPECTED_CAMERA_ERROR",
                                step = eventStep,
                                component = SessionEventComponent.DOCUMENT_CAMERA,
                                message = error.message ?: error.javaClass.simpleName,
                                metadata = mapOf(
                                    "exception_class" to error.javaClass.name,
                                    "source" to "CameraManager.setupAndStartSession",
                                    "side" to side.name.lowercase(),
                                ),
                            )
                        },
                    )
                }
                if (!isUploadStatusVisible) {
                    // The overlay writes its guide rectangle and its measured pixel size into
                    // detectionManager through the two callbacks.
                    DocumentGuideOverlay(
                        isPassport,
                        side == DocumentCaptureSide.BACK,
                        isCameraReady,
                        state,
                        closenessScore,
                        isScanning,
                        detectedFrame,
                        detectionManager.isAutoDetectionEnabled,
                        { guideFrame -> detectionManager.guideFrame = guideFrame },
                        Modifier
                            .fillMaxSize()
                            .onSizeChanged { size ->
                                detectionManager.viewWidth = size.width.toFloat()
                                detectionManager.viewHeight = size.height.toFloat()
                            },
                    )
                }
                if (!isUploadStatusVisible) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        TopBar(
                            side = side,
                            selectedCountry = selectedCountry,
                            selectedDocumentType = selectedDocumentType,
                            onBack = onBack,
                            modifier = Modifier.statusBarsPadding(),
                        )
                        // The weighted spacer pushes the controls to the bottom edge, below the
                        // top bar.
                        Spacer(modifier = Modifier.weight(1f))
                        // Readiness is passed as false while a capture runs, which disables the
                        // button until the photo callback clears isCapturing.
                        BottomControls(
                            side = side,
                            isFlashEnabled = isFlashEnabled,
                            isCameraReady = isCameraReady && !isCapturing,
                            showCaptureButton = showManualButton,
                            instructionText = if (detectionManager.isAutoDetectionEnabled) {
                                // In auto mode the hint comes live from detection; otherwise the
                                // side's fixed instruction is shown.
                                stringResource(instruction.stringResId)
                            } else {
                                stringResource(side.instructionResId)
                            },
                            closenessScore = closenessScore,
                            onCapture = { triggerCapture(false) },
                            onToggleTorch = cameraManager::toggleTorch,
                            cameraOptions = cameraOptions,
                            selectedCamera = selectedCamera,
                            onSwitchCamera = ::switchCamera,
                            showCameraSwitchButton = shouldAllowDocumentCameraSwitch,
                            modifier = Modifier.navigationBarsPadding(),
                        )
                    }
                }
                // Always composed, whatever the status. Its four callbacks are, in order: retake
                // on this screen, onNeedBack, onUploadComplete and onAdvanced. Each resets the
                // upload manager and clears capturedImage first, because a held image blocks any
                // new capture.
                DocumentUploadStatusSheet(
                    uploadStatus,
                    side.statusSheetSide,
                    {
                        uploadManager.reset()
                        capturedImage = null
                        detectionManager.reset()
                        // Together with the detection reset, this reopens the camera for a new
                        // attempt on the same side.
                        cameraRestartKey++
                    },
                    {
                        // Clears the held image before handing control to onNeedBack.
                        uploadManager.reset()
                        capturedImage = null
                        onNeedBack()
                    },
                    { response ->
                        uploadManager.reset()
                        capturedImage = null
                        onUploadComplete(response)
                    },
                    { nextStep ->
                        uploadManager.reset()
                        capturedImage = null
                        onAdvanced(nextStep)
                    },
                )
            }

            // Shown only after a request has come back denied; before that, the loading view
            // covers the wait.
            permissionRequested && !hasPermission -> {
                PermissionDeniedView(
                    onRequestPermission = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    onOpenSettings = {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // Points the system settings page at this app's own package, where the
                            // permission can be granted by hand.
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                        context.startActivity(intent)
                    },
                    onBack = onBack,
                )
            }

            // Covers the time before the first permission answer arrives.
            !hasPermission -> {
                PermissionLoadingView()
            }
        }
    }
}

/** Stops the video recording and takes the photo; with video segments, uploads it (auto or manual capture). */
internal fun triggerDocumentCapture(
    cameraManager: CameraManager,
    detectionManager: DocumentDetectionManager,
    videoRecorder: VideoSegmentRecorder,
    eventStep: SessionEventStep,
    side: DocumentCaptureSide,
    isCapturingState: MutableState<Boolean>,
    capturedImageState: MutableState<Bitmap?>,
    cameraRestartKeyState: MutableIntState,
    selectedDocumentType: DocumentType?,
    selectedCountry: Country?,
    scope: CoroutineScope,
    uploadManager: DocumentUploadManager,
    frontCameraImageState: MutableState<Bitmap?>,
    isAuto: Boolean,
) {
    // Delegating onto the shared states makes writes here visible to the composable that owns
    // them.
    var isCapturing by isCapturingState
    var capturedImage by capturedImageState
    var cameraRestartKey by cameraRestartKeyState
    // Rejects a second trigger while a photo is in flight or an image is already held, so an auto
    // and a manual trigger cannot both go through.
    if (isCapturing || capturedImage != null) return
    if (SdkLogger.isEnabled) {
        Log.i("DiditSDK", "[DocumentCaptureScreen] ${if (isAuto) "Auto" else "Manual"} capture triggered")
    }
    isCapturing = true
    // Frame processing is turned off before the recorder stops, so detection cannot start another
    // capture during this one.
    cameraManager.setFrameProcessingEnabled(false)
    if (isAuto) {
        detectionManager.handleManualCapture()
    }
    // Each segment file is read into bytes and then deleted. A file that fails to read is logged
    // and dropped, not deleted, so the list can be shorter than what the recorder returned.
    val videoSegments = videoRecorder
        .stop().mapNotNull { file ->
            try {
                val bytes = file.readBytes()
                file.delete()
                bytes
            } catch (exception: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentCaptureScreen] Failed to read video segment: ${exception.message}")
                }
                null
            }
        }
    // With no usable segments, no photo is taken: the flag is cleared, detection is reset and the
    // key bump reopens the camera.
    if (videoSegments.isEmpty()) {
        isCapturing = false
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[DocumentCaptureScreen] Camera scan requires video segments, restarting")
        }
        EventService.cameraErrorLog(
            code = "NO_VIDEO_BLOBS",
            step = eventStep,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            message = "CAMERA_SCAN capture method requires video blobs but none were provided",
            metadata = mapOf(
                "is_auto" to isAuto,
                "side" to side.name.lowercase(),
                "hasVideoBlobs" to false,
                "videoBlobsLength" to 0,
                "recovery_action" to "restart_camera",
            ),
        )
        detectionManager.reset()
        cameraRestartKey++
        return
    }
    // isCapturing is cleared first, on both the success and the failure path.
    cameraManager.capturePhoto { bitmap ->
        isCapturing = false
        if (bitmap != null) {
            // Holding the bitmap blocks further triggers until a status-sheet callback or
            // switchCamera sets it back to null.
            capturedImage = bitmap
            cameraManager.stopSession()
            detectionManager.cleanup()
            // The image is compressed to JPEG at quality 50, and those same bytes are both sent in
            // the captured event and passed to sha256Hash, so the hash belongs to the data that
            // was sent.
            val finalImageData = ImageProcessor.compressToJpeg(bitmap, 50)
            EventService.documentCaptured(
                isFront = side == DocumentCaptureSide.FRONT,
                imageData = finalImageData,
                finalHash = EventService.sha256Hash(finalImageData),
            )
            val documentCountryCode = selectedCountry?.code
            // The upload starts only when both a document type and a country code are known. It
            // receives the uncompressed bitmap, the video segments and the front-still state;
            // otherwise the image stays held and nothing is uploaded.
            if (selectedDocumentType != null && documentCountryCode != null) {
                scope.launch(
                    block = DocumentCaptureScreenUploadCapturedImage(
                        uploadManager,
                        bitmap,
                        selectedDocumentType,
                        documentCountryCode,
                        side,
                        videoSegments,
                        frontCameraImageState,
                    ),
                )
            }
        } else {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DocumentCaptureScreen] Capture failed, restarting")
            }
            EventService.cameraErrorLog(
                code = "PHOTO_BLOB_NULL",
                step = eventStep,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                message = "Camera capture returned null bitmap",
                metadata = mapOf(
                    "is_auto" to isAuto,
                    "side" to side.name.lowercase(),
                    "recovery_action" to "restart_camera",
                ),
            )
            // A null bitmap gets the same recovery as missing video: detection is reset and the
            // camera is reopened.
            detectionManager.reset()
            cameraRestartKey++
        }
    }
}

/**
 * A back button and the side title sit in one row, with the document badge and camera instructions
 * below them.
 */
@Composable
private fun TopBar(
    side: DocumentCaptureSide,
    selectedCountry: Country?,
    selectedDocumentType: DocumentType?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(44.dp),
                content = `ComposableSingletons$DocumentCaptureScreenKt`.lambda_1,
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(side.titleResId),
                color = Color.White,
                style = DiditTypography.headline,
            )
            Spacer(modifier = Modifier.weight(1f))
            // This 44 dp spacer matches the back button's width, so the title stays centred
            // between the two equal weighted spacers.
            Spacer(modifier = Modifier.width(44.dp))
        }
        DocumentInfoBadge(
            selectedCountry = selectedCountry,
            selectedDocumentType = selectedDocumentType,
            countryCode = selectedCountry?.code,
        )
        CameraInstructionsSection()
    }
}

/**
 * Lays out the instruction pill above a row of camera switch, capture button and torch, with
 * fixed-size slots so that hidden items leave the layout unchanged.
 */
@Composable
private fun BottomControls(
    side: DocumentCaptureSide,
    isFlashEnabled: Boolean,
    isCameraReady: Boolean,
    showCaptureButton: Boolean,
    instructionText: String,
    closenessScore: Float,
    onCapture: () -> Unit,
    onToggleTorch: () -> Unit,
    cameraOptions: List<CameraOption>,
    selectedCamera: CameraOption?,
    onSwitchCamera: (CameraOption) -> Unit,
    showCameraSwitchButton: Boolean,
    modifier: Modifier = Modifier,
) {
    // Maps closeness to the pill background. A score of 1.0 or more gives alpha 0.8, and the 0.8,
    // 0.65 and 0.48 thresholds give 0.75, 0.5 and 0.25; below 0.48 the background is a faint
    // black. Example: 0.7 fails 1.0 and 0.8 but passes 0.65, giving button1 at alpha 0.5.
    val captureAlpha = when {
        closenessScore >= 1.0f -> ThemeManager.button1.copy(alpha = 0.8f)
        closenessScore >= 0.8f -> ThemeManager.button1.copy(alpha = 0.75f)
        closenessScore >= 0.65f -> ThemeManager.button1.copy(alpha = 0.50f)
        closenessScore >= 0.48f -> ThemeManager.button1.copy(alpha = 0.25f)
        else -> Color.Black.copy(alpha = 0.1f)
    }

    // Kept as a state object so BottomControlsSelectCameraOption can close the menu once an option
    // is picked.
    val showCameraMenuState = remember { mutableStateOf(false) }
    var showCameraMenu by showCameraMenuState

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Switches to buttonText1 at the same 0.48 threshold where the background turns to
        // button1, so a score of 0.7 shows buttonText1 and 0.3 shows white.
        val textColor = if (closenessScore >= 0.48f) ThemeManager.buttonText1 else Color.White
        Text(
            text = instructionText,
            modifier = Modifier
                .clip(RoundedCornerShape(DiditDimensions.radiusLarge))
                .background(captureAlpha)
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingSM),
            color = textColor,
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 44 dp slot stays even when the switch button is hidden, which keeps the capture
            // button centred.
            Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // Offered only when the configuration allows it and at least two cameras exist.
                if (showCameraSwitchButton && cameraOptions.size > 1) {
                    IconButton(
                        onClick = { showCameraMenu = true },
                        modifier = Modifier.size(44.dp),
                        content = `ComposableSingletons$DocumentCaptureScreenKt`.lambda_2,
                    )
                    DropdownMenu(
                        expanded = showCameraMenu,
                        onDismissRequest = { showCameraMenu = false },
                    ) {
                        cameraOptions.forEach { option ->
                            DropdownMenuItem(
                                text = { BottomControlsCameraOptionLabel(option, selectedCamera)() },
                                onClick = BottomControlsSelectCameraOption(
                                    onSwitchCamera,
                                    option,
                                    showCameraMenuState,
                                ),
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            if (showCaptureButton) {
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(if (isCameraReady) Color.White else Color.White.copy(alpha = 0.5f))
                        .clickable(enabled = isCameraReady, onClick = onCapture),
                    contentAlignment = Alignment.Center,
                ) {
                    LabeledIcon(
                        painterResource(R.drawable.ic_viewfinder),
                        stringResource(R.string.camera_capture_button),
                        31.dp,
                        Color.Black,
                    )
                }
            } else {
                // A spacer the size of the button keeps the torch button in place when manual
                // capture is hidden.
                Spacer(modifier = Modifier.size(72.dp))
            }
            Spacer(modifier = Modifier.weight(1f))
            // The torch icon shows a filled yellow bolt when the flash is on and a white slashed
            // bolt when it is off.
            IconButton(onClick = onToggleTorch, modifier = Modifier.size(44.dp)) {
                LabeledIcon(
                    painterResource(
                        if (isFlashEnabled) {
                            R.drawable.ic_bolt_fill
                        } else {
                            R.drawable.ic_bolt_slash
                        },
                    ),
                    stringResource(R.string.camera_flash_button),
                    23.dp,
                    if (isFlashEnabled) {
                        Color.Yellow
                    } else {
                        Color.White
                    },
                )
            }
        }
    }
}

@Composable
private fun DocumentInfoBadge(
    selectedCountry: Country?,
    selectedDocumentType: DocumentType?,
    countryCode: String?,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn when neither a country nor a document type is known.
    if (selectedCountry == null && selectedDocumentType == null) return

    val context = LocalContext.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(Color.Black.copy(alpha = 0.1f))
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectedCountry != null) {
            RemoteFlagView(
                selectedCountry.code,
                modifier = Modifier.size(20.dp),
            )
        }
        if (selectedDocumentType != null) {
            // The country-specific name is used only when a country code exists and
            // displayName(countryCode, context) differs from the plain displayName; otherwise the
            // localized stringResId is shown. Example: code "es" with PASSPORT builds
            // "ES_PASSPORT", and the lookup is shown only if it differs from the generic name.
            val isoSpecificKey = countryCode
                ?.uppercase()
                ?.let { "${it}_${selectedDocumentType.name}" }
            val hasIsoSpecificName = isoSpecificKey != null &&
                selectedDocumentType.displayName(countryCode, context) !=
                selectedDocumentType.displayName
            Text(
                text = if (hasIsoSpecificName) {
                    selectedDocumentType.displayName(countryCode, context)
                } else {
                    stringResource(selectedDocumentType.stringResId)
                },
                color = Color.White,
                style = DiditTypography.body,
            )
        }
    }
}

/**
 * A spinner with the permission text, shown while the permission answer is pending.
 */
@Composable
private fun PermissionLoadingView() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.button1,
            strokeWidth = 3.dp,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        Text(
            text = stringResource(R.string.camera_permission_required),
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
        )
    }
}

/**
 * Shown after a denial. Opening settings is the main action, a repeat request is the secondary
 * one, and the text link calls onBack.
 */
@Composable
private fun PermissionDeniedView(
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color.Red.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.Red,
            )
        }
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        Text(
            text = stringResource(R.string.camera_permission_required),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = DiditTypography.headline,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.camera_permission_denied),
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        // Opening settings comes first, since the permission can still be granted there by hand.
        PrimaryButton(
            stringResource(R.string.open_settings),
            onOpenSettings,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // Launches the permission request again through the same launcher as on entry.
        SecondaryButton(
            stringResource(R.string.common_try_again),
            onRequestPermission,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.common_go_back),
            color = Color.White.copy(alpha = 0.7f),
            style = DiditTypography.body,
            modifier = Modifier
                .clickable(onClick = onBack)
                .padding(DiditDimensions.spacingMD),
        )
    }
}

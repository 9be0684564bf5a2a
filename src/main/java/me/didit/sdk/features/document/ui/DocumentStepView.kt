/*
 * Shows the document-verification step by observing three coordinator flows as Compose state: the
 * current screen, the selected country code and the selected document type. Each flow emission
 * recomposes the view, which shows the selection, camera-capture or upload screen for that screen
 * value. Every callback passed down routes back into the coordinator (goBack, uploadInstead,
 * scanInstead, navigate, complete), so the coordinator owns all navigation. The allowed capture
 * methods come from the SDK's session step data and decide whether capture screens offer upload
 * and upload screens offer camera scan.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * currentFeatureIndex is passed unchanged to the selection screen, but the upload screens get it
 * plus one as their step number, so index 0 with totalFeatures 3 shows step 1 of 3.
 */
@Composable
internal fun DocumentStepView(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit,
) {
    val currentScreen by coordinator.currentScreen.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()

    // Keyed on the code, so Country.from runs again only when the selected code changes; a null
    // code gives a null country to every screen.
    val selectedCountry = remember(selectedCountryCode) {
        selectedCountryCode?.let { Country.from(it) }
    }

    // remember has no key, so the step data is read once while this view stays in composition;
    // later changes to DiditSdk.sessionStepData are not seen until the view is composed anew.
    val sessionStepData = remember { DiditSdk.sessionStepData }
    // With no step data the list falls back to camera scan only, giving uploadEnabled false and
    // cameraEnabled true; a present but empty list turns both off.
    val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
        ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    val uploadEnabled = ImageCaptureMethod.UPLOAD in allowedMethods
    val cameraEnabled = ImageCaptureMethod.CAMERA_SCAN in allowedMethods

    when (currentScreen) {
        DocumentScreen.SELECT -> {
            DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = totalFeatures,
                currentFeatureIndex = currentFeatureIndex,
                onClose = onClose,
                modifier = modifier,
            )
        }
        // When the capture screen reports that a back side is needed, didCaptureFront lets the
        // coordinator choose the next screen.
        DocumentScreen.FRONT_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.FRONT,
                selectedCountry = selectedCountry,
                selectedDocumentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                includesUpload = uploadEnabled,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onUploadComplete = { response -> coordinator.complete(response) },
                onAdvanced = { nextStep -> coordinator.complete(nextStep) },
                onNeedBack = { coordinator.didCaptureFront() },
            )
        }
        // Here onNeedBack only resets the upload manager and does not navigate, so the screen
        // stays on BACK_SCAN with cleared upload state.
        DocumentScreen.BACK_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.BACK,
                selectedCountry = selectedCountry,
                selectedDocumentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                includesUpload = uploadEnabled,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onUploadComplete = { response -> coordinator.complete(response) },
                onAdvanced = { nextStep -> coordinator.complete(nextStep) },
                onNeedBack = { coordinator.uploadManager.reset() },
            )
        }
        // Both completion paths check for OCR_BACK. For example, a response whose nextStepEnum is
        // OCR_BACK moves to UPLOAD_BACK instead of finishing, and any other step completes the
        // feature.
        DocumentScreen.UPLOAD_FRONT -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.FRONT,
                selectedCountry = selectedCountry,
                selectedDocumentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.getCanGoBack(),
                includesCameraScan = cameraEnabled,
                onClose = onClose,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = { response ->
                    if (response.nextStepEnum == SessionCurrentStep.OCR_BACK) {
                        // Multi-step: navigate to back upload
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(response)
                    }
                },
                onAdvanced = { nextStep ->
                    // Back side still required: move to back-side upload
                    if (nextStep == SessionCurrentStep.OCR_BACK) {
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(nextStep)
                    }
                },
                onNeedBack = { coordinator.navigate(DocumentScreen.UPLOAD_BACK) },
            )
        }
        // The back side is the last side, so onNeedBack does nothing and every upload or advance
        // result completes the feature.
        DocumentScreen.UPLOAD_BACK -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.BACK,
                selectedCountry = selectedCountry,
                selectedDocumentType = selectedDocumentType,
                uploadManager = coordinator.uploadManager,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                canGoBack = coordinator.getCanGoBack(),
                includesCameraScan = cameraEnabled,
                onClose = onClose,
                modifier = modifier,
                onBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onUploadComplete = { response -> coordinator.complete(response) },
                onAdvanced = { nextStep -> coordinator.complete(nextStep) },
                onNeedBack = { },
            )
        }
        else -> {}
    }
}

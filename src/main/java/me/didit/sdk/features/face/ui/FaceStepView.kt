/*
 * Renders the face verification step by choosing the intro or passive capture screen from the
 * coordinator's current screen, with overlays stacked on top. The current screen and the liveness
 * flag are collected from coordinator flows as Compose state, so changes to them recompose this
 * view. Button taps and WebView events go back to coordinator methods, which drive the next state.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.FaceScreen
import me.didit.sdk.features.face.webview.ActiveLivenessWebView
import me.didit.sdk.ui.components.FaceCapturedSheet

@Composable
internal fun FaceStepView(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    isBackendProcessing: Boolean = false,
) {
    val ctx = LocalContext.current
    val screen by coordinator.currentScreen.collectAsState()
    val isLivenessActive by coordinator.isActiveLivenessInProgress.collectAsState()
    // The permission is checked again on each recomposition but is not observed, so a grant made
    // while this view is shown appears only after something else recomposes it.
    val hasCamera = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

    Box(Modifier.fillMaxSize()) {
        // Screens other than INTRO and CAPTURE draw nothing here, leaving only the overlays below.
        when (screen) {
            FaceScreen.INTRO -> FaceIntroScreen(
                coordinator = coordinator,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onContinue = { coordinator.proceedFromIntro() },
            )
            FaceScreen.CAPTURE -> PassiveFaceCaptureScreen(
                coordinator = coordinator,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
            )
            else -> {}
        }

        // Active liveness runs in a WebView drawn over the current screen, only with camera access
        if (isLivenessActive && hasCamera) {
            // If the coordinator returns null, the WebView is still shown and gets an empty string
            // as its URL.
            val url = coordinator.buildActiveLivenessURL() ?: ""
            ActiveLivenessWebView(
                url = url,
                onReady = { coordinator.onWebViewReady() },
                onComplete = { coordinator.handleActiveLivenessComplete() },
                onError = { code, message -> coordinator.handleActiveLivenessError(code, message) },
                onCancel = { coordinator.handleActiveLivenessCancelled() },
            )
        }

        // This is drawn last in the Box, so the sheet sits above both the screen and the liveness
        // WebView.
        if (isBackendProcessing) {
            FaceCapturedSheet()
        }
    }
}

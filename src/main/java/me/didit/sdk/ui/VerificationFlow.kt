/*
 * Draws the verification journey from a coordinator ViewModel by collecting its state flows and
 * rendering the current flow state on a themed full-screen surface, with an overlay while the
 * backend is processing. Every exit request goes through one lambda that either asks for
 * confirmation or cancels at once. A completed result is handed to onComplete.
 */
package me.didit.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.ui.components.BackendProcessingOverlay
import me.didit.sdk.ui.components.ExitConfirmationDialog
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Main verification flow composable.
 * Manages the multi-step verification journey.
 */
@Composable
public fun VerificationFlow(
    onComplete: (VerificationResult) -> Unit
) {
    // viewModel() keeps the coordinator across recompositions and configuration changes within the
    // owning ViewModelStoreOwner.
    val coordinator: VerificationCoordinator = viewModel()

    val flowState = coordinator.flowState.collectAsState()
    val features = coordinator.features.collectAsState()
    val currentFeatureIndex = coordinator.currentFeatureIndex.collectAsState()
    val sessionStatus = coordinator.sessionStatus.collectAsState()
    val errorConfig = coordinator.errorConfig.collectAsState()
    val isComplete = coordinator.isComplete.collectAsState()
    val result = coordinator.result.collectAsState()
    val isBackendProcessing = coordinator.isBackendProcessing.collectAsState()

    // Falls back to the default configuration when the SDK has none set.
    val configuration = DiditSdk.configuration ?: Configuration.DEFAULT
    var showExitConfirmationDialog by remember { mutableStateOf(false) }

    val requestExit: () -> Unit = {
        if (configuration.showExitConfirmation) {
            showExitConfirmationDialog = true
        } else {
            coordinator.cancel()
        }
    }

    // Back presses are intercepted only until the flow reaches Done, after which the system
    // handles them.
    BackHandler(enabled = flowState.value !is FlowState.Done) {
        requestExit()
    }

    // Handle completion
    LaunchedEffect(isComplete.value) {
        // The effect reruns only when isComplete changes, so the result must already be set when
        // completion flips to true.
        if (isComplete.value && result.value != null) {
            onComplete(result.value!!)
        }
    }

    // Both dialog buttons clear the flag first, so the dialog closes whether or not the flow is
    // cancelled.
    if (showExitConfirmationDialog) {
        ExitConfirmationDialog(
            onExit = {
                showExitConfirmationDialog = false
                coordinator.cancel()
            },
            onStay = {
                showExitConfirmationDialog = false
            }
        )
    }

    DiditTheme {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // VerificationFlowStateContent returns a composable lambda, which is invoked here with
            // the trailing ().
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = ThemeManager.background,
                content = {
                    VerificationFlowStateContent(
                        configuration,
                        requestExit,
                        flowState,
                        coordinator,
                        features,
                        currentFeatureIndex,
                        isBackendProcessing,
                        sessionStatus,
                        errorConfig
                    )()
                }
            )

            // Backend processing overlay
            if (isBackendProcessing.value) {
                // The step counter is one-based, so index 0 with 3 features shows step 1 of 3; a
                // null onClose hides the close button.
                BackendProcessingOverlay(
                    currentStep = currentFeatureIndex.value + 1,
                    totalSteps = features.value.size,
                    onClose = if (configuration.showCloseButton) requestExit else null
                )
            }

        }
    }
}

/*
 * Shows the proof-of-address screen that matches the coordinator's current screen, giving both
 * screens a one-based step count and the same close callback.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaScreen

@Composable
internal fun PoaStepView(
    coordinator: PoaCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: () -> Unit
) {
    // Collecting as state makes this view recompose on each new screen the coordinator emits, so
    // the shown screen swaps on its own.
    val currentScreen by coordinator.currentScreen.collectAsState()

    when (currentScreen) {
        PoaScreen.SELECT -> {
            // The step index is zero-based, so index 0 of 3 features displays as step 1 of 3.
            PoaSelectionScreen(
                coordinator = coordinator,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }

        PoaScreen.UPLOAD -> {
            PoaUploadScreen(
                coordinator = coordinator,
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )
        }

        // Other screens render nothing in this step.
        else -> {
        }
    }
}

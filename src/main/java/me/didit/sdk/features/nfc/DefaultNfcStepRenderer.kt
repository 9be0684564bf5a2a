/*
 * Renders the NFC step in Compose. A coordinator kept across recompositions is started once with
 * the SDK's session step data, given the completion callback and asked to check NFC availability.
 * Its current-screen state then chooses what is shown: the unavailable screen, which gets the skip
 * flag, or the step view, whose scan action hands the hosting activity to the coordinator.
 */
package me.didit.sdk.features.nfc

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRenderer
import me.didit.sdk.features.nfc.ui.NfcStepView
import me.didit.sdk.features.nfc.ui.NfcUnavailableScreen

/**
 * Default NFC feature renderer.
 *
 * Owns the [NfcCoordinator] instance for the duration of the NFC step,
 * starts it when the step is first composed, and renders the
 * appropriate composable based on the coordinator's current screen.
 */
public class DefaultNfcStepRenderer : NfcStepRenderer {

    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (Any?) -> Unit,
    ) {
        val coordinator = remember { NfcCoordinator() }

        val context = LocalContext.current
        // A safe cast: if the context is not an Activity, this is null and the scan action does
        // nothing.
        val activity = context as? Activity

        // Initialize once and check NFC availability
        LaunchedEffect(Unit) {
            val sessionStepData = DiditSdk.sessionStepData
            coordinator.start(sessionStepData)
            // The effect is keyed on Unit, so this runs once; a different onComplete passed on
            // recomposition never reaches the coordinator.
            coordinator.setOnComplete(onComplete)
            coordinator.checkNfcAvailability(context)
        }

        // Recomposes whenever the coordinator emits a new screen.
        val currentScreen by coordinator.currentScreen.collectAsState()

        when (currentScreen) {
            NfcScreen.UNAVAILABLE -> {
                NfcUnavailableScreen(
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    allowSkip = coordinator.allowSkip,
                    onClose = onClose,
                    onComplete = onComplete,
                )
            }
            else -> {
                NfcStepView(
                    coordinator = coordinator,
                    currentFeatureIndex = currentFeatureIndex,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    onStartScanning = {
                        activity?.let { coordinator.startScanning(it) }
                    },
                )
            }
        }
    }
}

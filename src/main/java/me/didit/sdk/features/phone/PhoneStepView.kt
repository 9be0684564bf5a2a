/*
 * Hosts the phone verification step in Compose: it keeps one PhoneCoordinator, passes the
 * callbacks in, starts it once, cleans it up on exit, and hands it to the verification UI with
 * progress and navigation callbacks.
 */
package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import me.didit.sdk.features.phone.ui.PhoneVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
internal fun PhoneStepView(
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit,
) {
    // remember keeps the same coordinator across recompositions, so its state survives redraws.
    val coordinator = remember { PhoneCoordinator() }

    // Keyed on Unit, this runs once, so the callbacks kept are those from the first composition,
    // assigned before start runs.
    LaunchedEffect(Unit) {
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        coordinator.start()
    }

    // Cleanup runs when the view leaves composition, pairing with the single start above.
    DisposableEffect(Unit) {
        onDispose { coordinator.cleanup() }
    }

    PhoneVerificationView(
        coordinator = coordinator,
        totalFeatures = totalFeatures,
        currentFeatureIndex = currentFeatureIndex,
        onClose = onClose,
        onBack = onBack,
    )
}

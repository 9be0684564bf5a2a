package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import me.didit.sdk.features.phone.ui.PhoneVerificationView

@Composable
public fun PhoneStepView(
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (Any?) -> Unit,
    onResponse: ((Any?) -> Unit)? = null,
    onBack: () -> Unit,
) {
    val coordinator = remember { PhoneCoordinator() }

    LaunchedEffect(Unit) {
        coordinator.setOnComplete(onComplete)
        coordinator.setOnResponse(onResponse)
        coordinator.start()
    }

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

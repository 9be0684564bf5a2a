package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.NfcScreen

/**
 * NFC step host: shows the intro screen while the coordinator is on [NfcScreen.INTRO] and
 * overlays the scanning sheet while it is visible.
 */
@Composable
fun NfcStepView(
    coordinator: NfcCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onStartScanning: () -> Unit,
) {
    // Collecting both flows makes any screen or sheet change recompose this host.
    val screen by coordinator.currentScreen.collectAsState()
    val showNfcSheet by coordinator.showNfcSheet.collectAsState()

    Box(Modifier.fillMaxSize()) {
        if (screen == NfcScreen.INTRO) {
            NfcIntroScreen(coordinator, currentFeatureIndex, totalFeatures, onClose, onStartScanning)
        }
        // Checked apart from the screen, so the sheet can appear with or without the intro;
        // declared last, so the Box draws it on top.
        if (showNfcSheet) {
            NfcScanningSheet(coordinator)
        }
    }
}

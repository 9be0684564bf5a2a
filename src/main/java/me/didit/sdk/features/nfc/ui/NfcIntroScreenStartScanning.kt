package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.didit.sdk.features.nfc.NfcCoordinator

/**
 * Action for the "Start scanning" tap.
 *
 * Does nothing while a start, upload or skip is already in progress. Otherwise, if an error is
 * showing it first asks the coordinator to retry, then marks scanning as starting and fires the
 * screen's `onStartScanning` callback.
 */
internal class NfcIntroScreenStartScanning(
    private val coordinator: NfcCoordinator,
    private val onStartScanning: () -> Unit,
    private val isStartingState: MutableState<Boolean>,
    private val isUploadingState: State<Boolean>,
    private val isSkippingState: State<Boolean>,
    private val currentErrorState: State<*>,
) : () -> Unit {

    override fun invoke() {
        // Blocks repeat taps while a start, upload or skip is already under way.
        if (isStartingState.value || isUploadingState.value || isSkippingState.value) return
        // Retry runs before the starting flag is set, so the coordinator leaves its error state
        // before the callback fires.
        if (currentErrorState.value != null) coordinator.retryScanning()
        isStartingState.value = true
        onStartScanning.invoke()
    }
}

package me.didit.sdk.features.nfc.ui

import me.didit.sdk.features.nfc.NfcCoordinator

/**
 * Action for the "Skip NFC" button: forwards to [NfcCoordinator.skipNfc].
 */
internal class NfcIntroScreenSkipNfc(private val coordinator: NfcCoordinator) : () -> Unit {
    /**
     * Delegates the skip straight to the coordinator.
     */
    override fun invoke() { coordinator.skipNfc() }
}

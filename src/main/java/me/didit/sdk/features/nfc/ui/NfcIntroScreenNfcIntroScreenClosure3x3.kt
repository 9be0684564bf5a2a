package me.didit.sdk.features.nfc.ui

import me.didit.sdk.features.nfc.NfcCoordinator

/**
 * Action for the "Skip NFC" button: forwards to [NfcCoordinator.skipNfc].
 */
internal class NfcIntroScreenNfcIntroScreenClosure3x3(private val coordinator: NfcCoordinator) : () -> Unit {
    override fun invoke() { coordinator.skipNfc() }
}

package me.didit.sdk.features.nfc.models

/**
 * Progress update for NFC reading
 */
data class NfcReadProgress(
    val overallProgress: Float = 0f,
    val currentDataGroup: String? = null,
    val phase: NfcReadPhase = NfcReadPhase.WAITING
)

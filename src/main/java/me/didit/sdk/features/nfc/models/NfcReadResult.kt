package me.didit.sdk.features.nfc.models

/**
 * NFC read result containing all data groups
 */
data class NfcReadResult(
    val dgs: Map<String, String>,
    val sod: String?               // Document Security Object
)

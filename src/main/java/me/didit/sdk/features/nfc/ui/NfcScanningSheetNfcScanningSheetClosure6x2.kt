package me.didit.sdk.features.nfc.ui

/**
 * No-op callback used by the scanning sheet.
 */
internal object NfcScanningSheetNfcScanningSheetClosure6x2 : () -> Unit {
    override operator fun invoke() {}
}
